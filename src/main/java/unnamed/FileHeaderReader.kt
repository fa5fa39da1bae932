package unnamed

object FileHeaderReader {
    /** The text on one line, cut to [max] characters with an ellipsis when longer. */
    fun abbreviate(text: String, max: Int): String {
        val line = text.trim().replace(Regex("\\s+"), " ")
        // With max 10, "a  b\ncdefghijk" collapses to "a b cdefghijk" (13 chars) and becomes "a b
        // cde...".
        return if (line.length <= max) line else line.take(max - 3) + "..."
    }
}
