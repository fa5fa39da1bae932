package unnamed

import org.apache.logging.log4j.Level

/** Who a logged problem concerns: the user's own setup. */
enum class LogCategory(val level: Level) {
    /**
     * Problems with the user's own setup are logged as warnings.
     */
    USER(Level.WARN),
}
