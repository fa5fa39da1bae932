package unnamed

import javafx.concurrent.Task
import java.util.concurrent.CancellationException

/**
 * The workspace's executor: model writes run at once on the calling thread, and queries run
 * through the workspace's connector.
 */
class WorkspaceExecutor(private val workspace: Workspace) : BackgroundExecutor {

    private val strings = LocalizedStrings(WorkspaceExecutor::class, this)

    /**
     * Without a connector, a request fails at once with the no-connection outcome, and no query
     * runs.
     */
    private val cache = QueryCache { request, done ->
        val connector = workspace.connector()
        if (connector == null) {
            done(OutcomeMissing(noConnection()))
        } else {
            val payload = Payload().apply { setPageSize(request.maxRows) }
            SqlWorker.run(connector, request.spec, payload, { done(OutcomeFound(it)) }, { done(OutcomeMissing(it)) })
        }
    }

    private fun noConnection() = IllegalStateException(strings.text("noConnection.text"))

    /**
     * The block runs on the caller's thread, and its result is returned directly.
     */
    override fun <T> compute(block: () -> T): T = block()

    override fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit) =
        cache.subscribe(source, request, maxRows, callback)

    override fun cachedColumns(source: DataSource): List<ColumnDef>? = cache.resultsFor(source)

    override fun beginRun() = cache.removeFailed()

    override fun refresh(source: DataSource) = cache.invalidate(source)

    override fun context(): ResolveContext = ResolveContext()

    override fun loadRows(
        query: PostQuerySpec,
        maxRows: Int,
        sink: Payload,
        onDone: (Payload) -> Unit,
        onError: (Throwable) -> Unit,
    ): Task<*> {
        // The task reads into a payload of its own, so a run that was stopped and ends late cannot
        // write into the sink that a newer run fills.
        val task = object : Task<Payload>() {
            // The envoy is written on the worker thread and read by cancelled(), so it is
            // volatile.
            @Volatile
            private var envoy: Envoy? = null

            override fun call(): Payload {
                // Throwing here fails the task, so onError receives the no-connection exception.
                val connector = workspace.connector() ?: throw noConnection()
                val payload = Payload().apply { setPageSize(maxRows) }
                SqlWorker.fill(connector, query, payload) { started ->
                    envoy = started
                    // The envoy is stored before the cancel check. If the task was cancelled
                    // before the statement started, cancelled() saw no envoy, so this check stops
                    // the work.
                    if (isCancelled) throw CancellationException()
                }
                return payload
            }

            // Stopping the task stops its statement in the database too.
            override fun cancelled() {
                envoy?.let { SqlWorker.start { it.cancel() } }
            }
        }
        task.setOnSucceeded {
            // The sink is filled only on success, then handed to onDone.
            sink.copyFrom(task.value)
            onDone(sink)
        }
        task.setOnFailed { onError(task.exception) }
        // Cancellation is reported through onError as a CancellationException.
        task.setOnCancelled { onError(CancellationException()) }
        // The sink is emptied before the task starts, so it holds no rows from an earlier run
        // while this one loads.
        sink.clear()
        SqlWorker.start(task)
        return task
    }
}
