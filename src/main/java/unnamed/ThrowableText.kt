package unnamed

/**
 * With a null message the text is just the class name, e.g. "IOException".
 */
object ThrowableText {
    /** The throwable's kind and message, for a line of text. */
    fun describe(t: Throwable): String = listOfNotNull(t.javaClass.simpleName, t.message).joinToString(": ")
}
