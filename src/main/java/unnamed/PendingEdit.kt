package unnamed

/**
 * tileId may be null.
 */
class PendingEdit(val grid: DashboardGrid, val cell: BlockRef, val tileId: String?)
