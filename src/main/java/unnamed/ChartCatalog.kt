package unnamed

/** The slots each chart type is drawn from. */
object ChartCatalog {

    /** The slots of one chart type, in the order the chart dialog shows them. */
    class ChartSlots(val specs: List<SlotSpec>)

    /**
     * Every type has an X slot (categories; numeric for scatter charts) and a Y slot of numeric
     * columns, many of them except for pies, whose one value column sizes the slices. All but pies
     * have a SPLIT slot: a column whose values split the rows into series.
     */
    fun specsFor(type: ChartType): ChartSlots {
        val isPie = type == ChartType.PIE
        /**
         * X is numeric only for scatter charts.
         */
        val x = SlotSpec(SlotKind.X, "slot.x", SlotBody.ONE, type == ChartType.SCATTER, emptyList())
        /**
         * Pies take one Y column; every other type takes several.
         */
        val y = SlotSpec(SlotKind.Y, "slot.y", if (isPie) SlotBody.ONE else SlotBody.MANY, true, emptyList())
        val split = SlotSpec(SlotKind.SPLIT, "slot.split", SlotBody.ONE, false, emptyList())
        /**
         * Pies have no split slot.
         */
        return ChartSlots(if (isPie) listOf(x, y) else listOf(x, y, split))
    }
}
