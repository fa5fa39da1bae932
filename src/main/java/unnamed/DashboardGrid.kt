package unnamed

import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.MenuItem

/**
 * Grid view of a dashboard container. Nested containers are drawn as child
 * grids one level deeper.
 */
class DashboardGrid(
    owner: DashboardCanvas,
    container: ContainerItem,
    val depth: Int,
) : GridBase(owner, container, null) {

    /** Ids of the cells drawn as empty tiles because their node does not exist. */
    val missingIds = mutableSetOf<String>()

    /** Ids of the nodes this grid has drawn, so removed ones can be cleaned up. */
    private val drawnIds = mutableSetOf<String>()

    /** Layout at the last refresh, compared against on the next change. */
    private var lastLayout: Layout? = null
    val grid: DashboardContainer

    /** The container this grid draws. */
    val pane: ContainerItem get() = container

    /** Names of the nodes drawn as plain tiles here; nested containers are cells of their own. */
    fun itemNames(): List<String> = container.children.filter { it !is ContainerItem }.map { it.name }

    init {
        // Registering before the grid is built lets isDetached see this grid while its cells are
        // created; forget later removes it by identity of its container.
        owner.cells += this
        val spec = BlockLocator.specOf(container)
        val cells = BlockLocator.cellsOf(container, spec)
        grid = DashboardContainer(spec, cells, this)
        grid.styleClass += "dashboard-grid"
        grid.id = "grid-${container.id}"
        // Nested grids get a margin inside their tile.
        if (depth > 0) {
            grid.padding = Insets(6.0)
        }
    }

    /**
     * Only the empty tiles are stored, since the others can be rebuilt from the container's
     * children.
     */
    fun snapshot(): CellSnapshot = CellSnapshot(
        containerId = container.id,
        selectedId = grid.selectedId,
        missing = grid.cells.filter { missingIds.contains(it.id) }
    )

    /** Puts back the stored empty cells that still fit, then restores the selection. */
    fun restore(snapshot: CellSnapshot) {
        for (cell in snapshot.missing) {
            // A stored empty cell is put back only where its whole span is still free, and never
            // twice under the same id.
            if (BlockMap.fits(grid.occupancy, cell.row, cell.column, cell.rowSpan, cell.columnSpan)) {
                if (!grid.hasCell(cell.id)) grid.addCell(cell)
            }
        }
        // The selection is restored after the empty cells, so a selected empty tile can be found
        // again.
        if (snapshot.selectedId != null && grid.hasCell(snapshot.selectedId)) {
            grid.select(snapshot.selectedId)
        }
    }

    /** Saves the current cells into the container and records the layout. */
    fun refresh() {
        val list = grid.cells
        BlockLocator.saveCells(container, grid.spec, list)
        removeStale(list)
        lastLayout = BlockLocator.layoutOf(grid.spec, list)
    }

    /** Applies the change since the last recorded layout onto the container. */
    private fun updateLayout() {
        val old = lastLayout
        // With no recorded layout there is nothing to diff against, so the full save runs instead.
        if (old == null) {
            refresh()
            return
        }
        val list = grid.cells
        val layout = BlockLocator.layoutOf(grid.spec, list)
        BlockLocator.applyLayoutChange(container, old, layout)
        removeStale(list)
        lastLayout = layout
    }

    /** Removes the drawn nodes whose cells are gone. */
    private fun removeStale(list: List<BlockRef>) {
        val ids = list.map { it.id }.toSet()
        // Only nodes this grid drew are removed; children never drawn here are left in the
        // container.
        val stale = container.children.filter { drawnIds.contains(it.id) && !ids.contains(it.id) }
        for (node in stale) {
            // Caches are dropped before the node is removed, while its children can still be
            // walked.
            forget(node)
            drawnIds -= node.id
            DashboardNodeFactory.removeNode(node)
        }
        // Ids of empty cells that are no longer in the grid are dropped.
        missingIds.retainAll(ids)
    }

    /** Drops the cached views of a removed node and of everything nested under it. */
    private fun forget(node: ChartModel) {
        // Keys are matched by node id alone, so the views of every table copy of the node are
        // dropped.
        owner.dialogCache.keys.removeIf { it.nodeId == node.id }
        owner.pendingDialogs.keys.removeIf { it.nodeId == node.id }
        if (node is ContainerItem) {
            // Grids of nested containers are detached, so their later callbacks return early.
            owner.cells.removeIf { it.container === node }
            for (child in node.children) forget(child)
        }
    }

    private fun createChild(container: ContainerItem): DashboardGrid {
        // A grid built again for the same container (rebuildBlock) replaces the old one and its tiles.
        forget(container)
        val child = DashboardGrid(owner, container, depth + 1)
        // The child saves its cells at once, so its later layout changes have a layout to diff
        // against.
        child.refresh()
        return child
    }

    override fun createCell(cell: BlockRef): Node {
        val node = findChild(cell.id)
        // Only cells with a node are recorded as drawn; empty tiles go to missingIds.
        if (node != null) drawnIds += node.id
        return when (node) {
            is ColumnNode -> createColumnView(node, createChild(node).grid)
            is ContainerItem -> createChild(node).grid
            is ChartConfig -> createLeafView(node)
            null -> {
                // The cell has no node: show an empty tile and remember the cell.
                missingIds += cell.id
                owner.resources.label("emptyTile").apply {
                    isWrapText = true
                    styleClass += "text-muted"
                }
            }

            else -> owner.resources.label("kindLater", node.symbolicName)
        }
    }

    override fun cellMenuItems(cell: BlockRef): List<MenuItem> = listOfNotNull(
        editMenuItem(cell),
        owner.resources.menuItem("removeNode") {
            if (approveRemoval(listOf(cell))) grid.removeCell(cell.id)
        }
    )

    override fun showCanvasMenu(x: Int, y: Int) {
        if (isDetached()) return
        DashboardCanvas.showQuickMenuFor(owner, this, x, y)
    }

    override fun canvasMenuItems(x: Int, y: Int, cell: BlockRef?): List<MenuItem> =
        DashboardCanvas.buildMenuItemsFor(owner, this, x, y, cell)

    // Empty cells are removed without asking; the others need a confirmation.
    override fun approveRemoval(list: List<BlockRef>): Boolean {
        // A detached grid refuses every removal.
        if (isDetached()) return false
        val removable = list.filter { !missingIds.contains(it.id) }
        // A list made only of empty cells is approved without a dialog.
        if (removable.isEmpty()) return true
        return DashboardCanvas.runSuppressedFor(owner) {
            owner.resources.confirm(
                owner.scene,
                "confirmRemove",
                AlertType.CONFIRMATION,
                removable.joinToString { it.id }
            )
        }
    }

    override fun nextCellId(): String = DashboardCanvas.nextNameFor(owner, "cell")

    override fun onLayoutChanged() {
        if (isDetached()) return
        // The layout is written with DashboardCanvas.runBatchedFor, and the connections are
        // repainted afterwards.
        DashboardCanvas.runBatchedFor(owner) { updateLayout() }
        owner.connectionHost.requestRepaint()
    }

    /** True once the canvas no longer lists this grid. */
    fun isDetached(): Boolean = !owner.cells.contains(this)
}
