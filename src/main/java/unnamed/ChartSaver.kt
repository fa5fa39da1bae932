package unnamed

/** Writes the chart dialog's choices into the chart. */
object ChartSaver {
    /** An empty [title] leaves the chart without a title, as the dialog shows a missing one empty. */
    fun save(chart: ChartConfig, title: String, type: ChartType, stacked: Boolean, source: DataSource?, slots: List<SlotEntry>) {
        // An empty title becomes null; any other text, even spaces, is kept.
        chart.title = title.ifEmpty { null }
        chart.type = type
        chart.stacked = stacked
        chart.dataSource = source
        // Replaces the chart's slots with the given list.
        chart.slots = slots
    }
}
