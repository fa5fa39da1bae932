package unnamed

/**
 * The workspace's executor, with the query runs of the dialogs going through the canvas's cache
 * and connection, so the dialogs and the tiles share their results.
 */
class CanvasDialogHost(canvas: DashboardCanvas) : CacheExecutor(canvas.connectionHost.executor(), canvas.queryCache)
