package unnamed

/** The executor the canvas's edit dialogs get: what the canvas does. */
typealias DialogHost = BackgroundExecutor

/**
 * The workspace's executor, with the query runs of the dialogs going through the canvas's cache
 * and connection, so the dialogs and the tiles share their results.
 */
class CanvasDialogHost(private val canvas: DashboardCanvas) : BackgroundExecutor by canvas.connectionHost.executor() {

    override fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit) =
        canvas.changeTracker.subscribe(source, request, maxRows, callback)

    override fun cachedColumns(source: DataSource): List<ColumnDef>? = canvas.changeTracker.resultsFor(source)

    override fun beginRun() = canvas.changeTracker.removeCompleted()

    override fun refresh(source: DataSource) = canvas.changeTracker.invalidate(source)
}
