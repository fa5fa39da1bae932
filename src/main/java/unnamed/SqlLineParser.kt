package unnamed

object SqlLineParser {
    // Lines starting with "%" select a target by their first word; anything else is SQL
    fun parse(text: String): BindingTarget {
        val body = stripPercent(text) ?: return BindingTarget.SQL
        // For "%run x", the first word is "run"; a lone "%" gives an empty word.
        val firstWord = body.takeWhile { !it.isWhitespace() }
        return BindingTarget.all.firstOrNull { it.label == firstWord } ?: BindingTarget.UNKNOWN
    }

    private fun stripPercent(text: String): String? =
        if (!text.startsWith("%")) null else text.substring(1).lineSequence().first()
}
