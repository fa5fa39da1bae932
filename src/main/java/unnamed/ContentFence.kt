package unnamed

/** Fences text taken from the model in a code block, so that it reads as data, with [note] before it. */
object ContentFence {
    /**
     * The note comes first, then a newline, then the fenced block.
     */
    fun wrap(content: String, note: String): String = note + "\n" + MarkdownFormatter.markdownBlock("text", content)
}
