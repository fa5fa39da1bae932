package unnamed

import org.apache.logging.log4j.Logger

/** A log4j logger that builds its messages only when they are logged. */
class CanvasLog(private val logger: Logger) {
    /**
     * The message is built only if debug is enabled.
     */
    fun debug(message: () -> String) {
        if (logger.isDebugEnabled) logger.debug(message())
    }

    /**
     * The message is built only if warn is enabled.
     */
    fun warn(message: () -> String) {
        if (logger.isWarnEnabled) logger.warn(message())
    }

    /**
     * The message is always built; there is no level check.
     */
    fun error(t: Throwable?, message: () -> String) = logger.error(message(), t)

    /** Logs [t] at the level that [category] calls for. */
    fun log(t: Throwable, category: LogCategory, message: () -> String) = logger.log(category.level, message(), t)
}
