package unnamed

import javafx.concurrent.Task

/**
 * The workspace's executor: model writes run at once on the calling thread, and queries run
 * through the workspace's connector.
 */
class WorkspaceExecutor(private val workspace: Workspace) : BackgroundExecutor {

    private val cache = QueryCache { request, done ->
        val connector = workspace.connector()
        if (connector == null) {
            done(OutcomeMissing(IllegalStateException("No database connection: the program was started without --url.")))
        } else {
            val payload = Payload().apply { setPageSize(request.maxRows) }
            SqlWorker.run(connector, request.spec, payload, { done(OutcomeFound(it)) }, { done(OutcomeMissing(it)) })
        }
    }

    override fun <T> compute(block: () -> T): T = block()

    override fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit) =
        cache.subscribe(source, request, maxRows, callback)

    override fun cachedColumns(source: DataSource): List<ColumnDef>? = cache.resultsFor(source)

    override fun beginRun() = cache.removeCompleted()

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
            override fun call(): Payload {
                val connector = workspace.connector()
                    ?: throw IllegalStateException("No database connection: the program was started without --url.")
                return Payload().apply { setPageSize(maxRows) }.also { SqlWorker.fill(connector, query, it) }
            }
        }
        task.setOnSucceeded {
            sink.copyFrom(task.value)
            onDone(sink)
        }
        task.setOnFailed { onError(task.exception) }
        task.setOnCancelled { onError(java.util.concurrent.CancellationException()) }
        sink.clear()
        SqlWorker.start(task)
        return task
    }
}
