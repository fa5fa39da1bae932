package unnamed

import com.wisecoders.dbschema.schema.Connector
import javafx.application.Platform
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs statements through a [Connector] off the FX thread and reports back on it. */
object SqlWorker {
    /**
     * Daemon threads, so running statements do not keep the application from exiting.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "sql-worker").apply { isDaemon = true }
    }

    /** Runs [spec] into [payload] in a session of its own; [onDone] or [onError] follows on the FX thread. */
    fun run(connector: Connector, spec: PostQuerySpec, payload: Payload, onDone: (Payload) -> Unit, onError: (Throwable) -> Unit) {
        pool.execute {
            try {
                fill(connector, spec, payload)
                // Both callbacks run on the FX thread, so they may touch controls.
                Platform.runLater { onDone(payload) }
            } catch (t: Throwable) {
                Platform.runLater { onError(t) }
            }
        }
    }

    /** Runs [spec] into [payload] on the calling thread; [started] is handed the session first. */
    fun fill(connector: Connector, spec: PostQuerySpec, payload: Payload, started: (Envoy) -> Unit = {}) {
        val envoy = connector.startEnvoy("Dashboard")
        try {
            started(envoy)
            envoy.execute(spec.sql, payload, spec.parameters)
            payload.finish()
            // The session is closed only after finish. On a failure it is ended by fail instead.
            envoy.close()
        } catch (t: Throwable) {
            envoy.fail(t)
            // Rethrown after fail, so the caller, or onError in [run], still receives it.
            throw t
        }
    }

    fun start(task: Runnable) = pool.execute(task)
}
