/*
 * Converts space-separated length text into CssLength lists and back, rejecting the whole input if
 * any token fails to parse.
 */
package unnamed

object CssLengthParser {
    fun parse(s: String): List<CssLength>? {
        val parts = s.split(' ').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        // A token that parseOne rejects shrinks the list, so "4px abc" or "0px" gives null rather
        // than a partial list.
        return parts.mapNotNull(::parseOne).takeIf { it.size == parts.size }
    }

    fun join(list: List<CssLength>): String = list.joinToString(" ", transform = ::toText)

    private fun toText(length: CssLength): String = length.toCssString()

    private fun parseOne(s: String): CssLength? = when {
        s.endsWith("px") -> s.removeSuffix("px").toDoubleOrNull()?.takeIf { it > 0.0 }?.let { CssPx(it) }
        else -> s.toDoubleOrNull()?.takeIf { it > 0.0 }?.let { CssNumber(it) }
    }

    fun formatDouble(d: Double): String = when {
        // Whole finite values print without a decimal part: 2.0 gives "2", while 2.5 stays "2.5".
        d == Math.rint(d) && !d.isInfinite() -> d.toLong().toString()
        else -> d.toString()
    }
}
