package unnamed

/** An icon given a tint is an icon like any other. */
typealias IconGraphic = DashboardIcon
