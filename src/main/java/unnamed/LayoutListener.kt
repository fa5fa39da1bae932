package unnamed

/** Receives what a [CanvasLayout] finds for the nodes it walks; [copy] is the table copy a node is drawn in. */
interface LayoutListener {
    /** True while an edit dialog is open. */
    val dialogActive: Boolean

    /** Takes part in the load if the node is drawn under [copy]; false skips it. */
    fun claim(node: ChartModel, copy: BiTableCopy?): Boolean

    /** Draws the chart again from its last result. */
    fun reload(chart: ChartConfig, copy: BiTableCopy?)

    /** The result of the node's source. */
    fun deliver(node: ChartModel, copy: BiTableCopy?, payload: Payload)

    /** The copies made from the [count] rows of the table's [source]. */
    fun deliverRows(column: ColumnNode, copy: BiTableCopy?, list: List<BiTableCopy>, source: DataSource, count: Int)

    /** Why the node shows no data. */
    fun notifyChange(node: ChartModel, copy: BiTableCopy?, event: ChangeEvent)

    /** Every load of the layout has ended. */
    fun finish()
}
