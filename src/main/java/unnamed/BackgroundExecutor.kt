package unnamed

import javafx.concurrent.Task

/**
 * Runs the work of the dashboard and its dialogs: model writes, query runs shared through a
 * [QueryCache], and row loads for the source dialog. Callbacks come on the FX thread.
 */
interface BackgroundExecutor {
    /** Runs a model write and returns its value, at once, on the calling thread. */
    fun <T> compute(block: () -> T): T

    /** Runs [request] for [source], capped at [maxRows], sharing the run with equal requests. */
    fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit)

    /** The columns of [source]'s last loaded result, if one is cached. */
    fun cachedColumns(source: DataSource): List<ColumnDef>?

    /** Drops the failed runs, so that a new run tries them again. */
    fun beginRun()

    /** Drops the cached results of [source] and of the sources below it. */
    fun refresh(source: DataSource)

    /**
     * compute blocks its caller. Only execute and loadRows answer through callbacks, and only
     * loadRows hands back a Task that can be cancelled.
     */
    fun context(): ResolveContext

    /** Reads [query]'s rows into [sink], at most [maxRows], on a task that can be cancelled. */
    fun loadRows(query: PostQuerySpec, maxRows: Int, sink: Payload, onDone: (Payload) -> Unit, onError: (Throwable) -> Unit): Task<*>
}
