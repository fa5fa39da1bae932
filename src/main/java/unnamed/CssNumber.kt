package unnamed

/** A length without a unit, written "3". */
data class CssNumber(val value: Double) : CssLength() {
    /**
     * No unit is appended.
     */
    override fun toCssString(): String = CssLengthParser.formatDouble(value)
}
