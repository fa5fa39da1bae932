package unnamed

/**
 * [delegate] with its query runs going through [cache], so all that runs through this executor
 * shares its results.
 */
open class CacheExecutor(delegate: BackgroundExecutor, private val cache: QueryCache) : BackgroundExecutor by delegate {

    /**
     * Runs go through the cache, not the delegate.
     */
    override fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit) =
        cache.subscribe(source, request, maxRows, callback)

    /**
     * Read from the cache, not the delegate.
     */
    override fun cachedColumns(source: DataSource): List<ColumnDef>? = cache.resultsFor(source)

    /**
     * Drops failed runs so they run again; good results stay.
     */
    override fun beginRun() = cache.removeFailed()

    /**
     * Drops what the cache holds for this source.
     */
    override fun refresh(source: DataSource) = cache.invalidate(source)
}
