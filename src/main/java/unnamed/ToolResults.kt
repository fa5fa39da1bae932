package unnamed

/** The results that the assistant's tools give back. */
object ToolResults {
    /**
     * The exception is returned, not thrown; the caller decides whether to throw it.
     */
    fun error(message: String): LookupException = LookupException(message)
}
