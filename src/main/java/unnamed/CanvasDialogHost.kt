package unnamed

/** The executor the canvas's edit dialogs get: what the canvas does. */
typealias DialogHost = BackgroundExecutor

/**
 * [delegate] with its query runs going through [cache], so all that runs through this executor
 * shares its results.
 */
open class CacheExecutor(delegate: BackgroundExecutor, private val cache: QueryCache) : BackgroundExecutor by delegate {

    override fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit) =
        cache.subscribe(source, request, maxRows, callback)

    override fun cachedColumns(source: DataSource): List<ColumnDef>? = cache.resultsFor(source)

    override fun beginRun() = cache.removeCompleted()

    override fun refresh(source: DataSource) = cache.invalidate(source)
}

/**
 * The workspace's executor, with the query runs of the dialogs going through the canvas's cache
 * and connection, so the dialogs and the tiles share their results.
 */
class CanvasDialogHost(canvas: DashboardCanvas) : CacheExecutor(canvas.connectionHost.executor(), canvas.changeTracker)
