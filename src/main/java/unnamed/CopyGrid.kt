/*
 * Draws a container's nodes again inside one table copy, passing copyContext to GridBase so every
 * tile it builds is filed under a DrawnKey carrying that copy. Removal is refused, the canvas menu
 * and layout changes do nothing, and no cell ids are issued, so nothing in the copy writes back to
 * the container's layout.
 */
package unnamed

import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.MenuItem

/**
 * A container drawn inside a table copy. It draws the same tiles as the
 * original grid but removes nothing, shows no canvas menu and creates no cells.
 */
class CopyGrid(
    canvas: DashboardCanvas,
    container: ContainerItem,
    private val copyContext: BiTableCopy,
) : GridBase(canvas, container, copyContext) {
    val grid: DashboardContainer

    init {
        val spec = BlockLocator.specOf(container)
        grid = DashboardContainer(spec, BlockLocator.cellsOf(container, spec), this)
        grid.styleClass += "dashboard-grid"
        grid.id = "grid-${container.id}"
        grid.padding = Insets(6.0)
    }

    override fun createCell(cell: BlockRef): Node {
        // Unlike DashboardGrid, which shows an empty tile for a cell with no node, a copy treats a
        // missing node as an error.
        val node = findChild(cell.id) ?: throw IllegalStateException(
            "container '${container.id}' holds no node '${cell.id}' for its copy to draw"
        )
        // A column node gets no nested grid here, and a nested container becomes another CopyGrid
        // that shares the same copyContext.
        return when (node) {
            is ColumnNode -> createColumnView(node, null)
            is ContainerItem -> CopyGrid(
                owner,
                node,
                copyContext,
            ).grid

            is ChartConfig -> createLeafView(node)

            else -> owner.resources.label("kindLater", node.symbolicName)
        }
    }

    override fun cellMenuItems(cell: BlockRef): List<MenuItem> = listOfNotNull(
        editMenuItem(cell)
    )

    override fun showCanvasMenu(x: Int, y: Int) {}

    override fun approveRemoval(list: List<BlockRef>) = false

    override fun nextCellId(): String =
        throw IllegalStateException("the copy of container '${container.id}' merges no cells, so it needs no tile id")

    override fun onLayoutChanged() {}
}
