package unnamed

object SqlLineParser {
    // Lines starting with "%" select a target by their first word; anything else is SQL
    fun parse(s: String): BindingTarget {
        val body = stripPercent(s) ?: return BindingTarget.SQL
        // For "%run x", the first word is "run"; a lone "%" gives an empty word.
        val firstWord = body.takeWhile { !it.isWhitespace() }
        return BindingTarget.all.firstOrNull { it.label == firstWord } ?: BindingTarget.UNKNOWN
    }

    private fun stripPercent(s: String): String? =
        if (!s.startsWith("%")) null else s.substring(1).lineSequence().first()
}
