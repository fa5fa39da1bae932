/*
 * Sealed base for length values that render themselves as CSS text.
 */
package unnamed

sealed class CssLength {
    companion object {
        val PARSER = CssLengthParser
    }

    abstract fun toCssString(): String
}
