package unnamed

/**
 * A chart: its type and the slot entries that say which columns it draws.
 */
class ChartConfig(container: ContainerItem, name: String, type: ChartType) : ChartModel(container, name) {

    /**
     * Each setter stores what PropertyChanger.change returns.
     */
    var type: ChartType = type
        set(value) { field = PropertyChanger.change(this, field, value) }

    /** Bars of several series are stacked; only bar charts stack. */
    var stacked: Boolean = false
        set(value) { field = PropertyChanger.change(this, field, value) }

    var slots: List<SlotEntry> = emptyList()
        set(value) { field = PropertyChanger.change(this, field, value) }

    /**
     * The same name for every chart.
     */
    override fun getSymbolicName(): String = "Chart"

    override fun getIcon(): DashboardIcon = IconProvider.chartIcon()
}
