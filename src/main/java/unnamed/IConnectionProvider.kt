package unnamed

/** The source entries carry icons. */
typealias IConnectionProvider = DashboardIcon
