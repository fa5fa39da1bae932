package unnamed

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.Logger

/** A log4j logger that builds its messages only when they are logged. */
class CanvasLog(private val logger: Logger) {
    fun debug(message: () -> String) {
        if (logger.isDebugEnabled) logger.debug(message())
    }

    fun warn(message: () -> String) {
        if (logger.isWarnEnabled) logger.warn(message())
    }

    fun error(t: Throwable?, message: () -> String) = logger.error(message(), t)

    /** Logs [t] at the level that [category] calls for. */
    fun log(t: Throwable, category: LogCategory, message: () -> String) = logger.log(category.level, message(), t)
}

/** Who a logged problem concerns: the user's own setup. */
enum class LogCategory(val level: Level) {
    USER(Level.WARN),
}

object LoggerNames {
    /** The logger name of [type]; a companion object logs under its outer class. */
    fun nameOf(type: Class<*>): String = type.name.removeSuffix("\$Companion")
}

object ThrowableText {
    /** The throwable's kind and message, for a line of text. */
    fun describe(t: Throwable): String = listOfNotNull(t.javaClass.simpleName, t.message).joinToString(": ")
}
