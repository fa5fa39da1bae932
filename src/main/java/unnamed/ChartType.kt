package unnamed

/** The kinds of chart a chart node draws. */
enum class ChartType {
    BAR, LINE, AREA, PIE, SCATTER;

    companion object {
        /**
         * In declaration order, BAR first.
         */
        fun all(): List<ChartType> = entries
    }
}
