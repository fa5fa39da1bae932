package unnamed

/**
 * Markdown formatting helpers.
 */
object MarkdownFormatter {
    fun markdownBlock(language: String, content: String?): String {
        val safeContent = content.orEmpty()
        // The fence must be longer than any backtick run inside the content.
        val maxBackticks = BacktickPatterns.pattern().findAll(safeContent)
            .map { it.value.length }
            .maxOrNull() ?: 0
        // Fence is at least three backticks, one longer than the longest run inside; content
        // holding a run of 5 gets a 6-backtick fence.
        val fence = "`".repeat(maxOf(3, maxBackticks + 1))
        return "$fence$language\n$safeContent\n$fence\n"
    }

    fun sqlBlock(content: String?): String {
        return markdownBlock("sql", content)
    }
}
