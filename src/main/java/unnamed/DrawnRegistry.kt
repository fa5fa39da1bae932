/*
 * Binds the tiles of one load to their results: claim looks a node up in the canvas caches under
 * DrawnKey(id, copy) and keeps that tile here, and the later calls reach only tiles claimed this
 * way, silently skipping any other key. Claims therefore have to come before reload, deliver,
 * deliverRows or notifyChange.
 */
package unnamed

/**
 * Collects the drawn tiles that take part in a load and forwards the results
 * to them by their drawing key.
 */
class DrawnRegistry(private val owner: DashboardCanvas) : LayoutListener {

    private val leafViews = mutableMapOf<DrawnKey, DialogEntry>()
    private val columnViews = mutableMapOf<DrawnKey, DashboardTableTile>()
    private var active = false

    override val dialogActive: Boolean get() = active

    override fun claim(node: ChartModel, copy: BiTableCopy?): Boolean {
        val key = DrawnKey(node.id, copy)
        // Returns true only when a tile is cached under that key; a chart with id "a" in the
        // original drawing, for example, is found under DrawnKey("a", null). Nodes of any other
        // kind are never claimed.
        return when (node) {
            is ChartConfig -> owner.dialogCache[key]?.also { leafViews[key] = it } != null

            is ColumnNode -> owner.pendingDialogs[key]?.also { columnViews[key] = it } != null

            else -> false
        }
    }

    override fun reload(chart: ChartConfig, copy: BiTableCopy?) {
        leafViews[DrawnKey(chart.id, copy)]?.reload()
    }

    override fun deliver(node: ChartModel, copy: BiTableCopy?, payload: Payload) {
        leafViews[DrawnKey(node.id, copy)]?.show(LoadedQuery.from(payload))
    }

    override fun deliverRows(column: ColumnNode, copy: BiTableCopy?, list: List<BiTableCopy>, source: DataSource, count: Int) {
        columnViews[DrawnKey(column.id, copy)]?.showRows(list, source, count)
    }

    override fun notifyChange(node: ChartModel, copy: BiTableCopy?, event: ChangeEvent) {
        // Both maps are tried because the node's kind is not checked here.
        val key = DrawnKey(node.id, copy)
        leafViews[key]?.onChange(event)
        columnViews[key]?.onChange(event)
    }

    override fun finish() {}
}
