package unnamed

/** A failed look-up, carrying the message that tells the assistant what exists instead. */
class LookupException(message: String) : RuntimeException(message)

/** The results that the assistant's tools give back. */
object ToolResults {
    fun error(message: String): LookupException = LookupException(message)
}

/** Fences text taken from the model in a code block, so that it reads as data, with [note] before it. */
object ContentFence {
    fun wrap(content: String, note: String): String = note + "\n" + MarkdownFormatter.markdownBlock("text", content)
}

object BacktickPatterns {
    private val backticks = Regex("`+")

    /** Matches each run of backticks. */
    fun pattern(): Regex = backticks
}
