package unnamed

/**
 * Gives null rather than an empty string when there are no lines.
 */
object LinesParser {
    /** The lines joined by line breaks; null when there are none. */
    fun parse(lines: Sequence<String>): String? = lines.toList().takeIf { it.isNotEmpty() }?.joinToString("\n")
}
