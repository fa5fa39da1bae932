package unnamed

/** A length in pixels, written "2px". */
data class CssPx(val value: Double) : CssLength() {
    override fun toCssString(): String = CssLengthParser.formatDouble(value) + "px"
}

/** A length without a unit, written "3". */
data class CssNumber(val value: Double) : CssLength() {
    override fun toCssString(): String = CssLengthParser.formatDouble(value)
}
