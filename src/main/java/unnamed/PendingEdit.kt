package unnamed

/**
 * replacedName may be null.
 */
class PendingEdit(val cell: DashboardGrid, val ref: BlockRef, val replacedName: String?)
