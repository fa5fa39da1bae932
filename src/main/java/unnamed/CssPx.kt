package unnamed

/** A length in pixels, written "2px". */
data class CssPx(val value: Double) : CssLength() {
    /**
     * The unit follows the number with no space.
     */
    override fun toCssString(): String = CssLengthParser.formatDouble(value) + "px"
}
