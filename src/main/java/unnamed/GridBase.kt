package unnamed

import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.Tooltip

/**
 * Shared part of the dashboard grids: finds the nodes of a container, builds
 * their tiles and the edit items of the cell menu. [copy] is the table copy
 * this grid draws in, null for the original drawing.
 */
abstract class GridBase(
    val owner: DashboardCanvas,
    val container: ContainerItem,
    private val copy: BiTableCopy?
) : GridListener {

    /** The child node with the given id, if any. */
    fun findChild(id: String): ChartModel? = container.children.find { it.id == id }

    /** Builds the tile of a chart and files it in the canvas cache. */
    protected fun createLeafView(chart: ChartConfig): DialogEntry {
        // The tile applies edits with this grid's copy, so a tile inside a table copy edits its
        // own drawing.
        val entry = DialogEntry(chart) { owner.applyItemFor(chart, copy) }
        // The key holds the copy as well, so one chart drawn in several copies keeps one entry per
        // copy.
        owner.dialogCache[DrawnKey(chart.id, copy)] = entry
        return entry
    }

    /** Builds the tile of a column node and files it as pending on the canvas. */
    protected fun createColumnView(column: ColumnNode, nested: DashboardContainer?): DashboardTableTile {
        val tile = DashboardTableTile(
            column,
            copy,
            nested,
            { copy -> CopyGrid(owner, column, copy).grid },
            ForgetCopyRef(owner)
        )
        // Filed under the same kind of key as leaf views, so DrawnRegistry.claim can find it.
        owner.pendingDialogs[DrawnKey(column.id, copy)] = tile
        return tile
    }

    // A nested container is named by its title, else by its id.
    override fun containerNameFor(cell: BlockRef): String {
        // Cells that are not containers, or have no node, get an empty name.
        val child = findChild(cell.id) as? ContainerItem ?: return ""
        return child.title ?: child.id
    }

    // Only column nodes show an icon in the tile header.
    override fun headerGraphics(cell: BlockRef): List<Label> {
        val column = findChild(cell.id) as? ColumnNode ?: return emptyList()
        return listOf(Label(null, column.icon.createGraphic()).apply {
            tooltip = Tooltip(owner.resources.text("tableHeader.tooltip"))
        })
    }

    override fun editCell(cell: BlockRef) {
        // A cell without a node has nothing to edit.
        val node = findChild(cell.id) ?: return
        owner.applyItemFor(node, copy)
    }

    override fun editContainer() {
        owner.applyPaneItemFor(container)
    }

    /** The edit item for charts and containers, null for any other cell. */
    protected fun editMenuItem(cell: BlockRef): MenuItem? =
        when (val node = findChild(cell.id)) {
            is ChartConfig, is ContainerItem -> owner.resources.menuItem("editNode") {
                owner.applyItemFor(node, copy)
            }
            else -> null
        }
}
