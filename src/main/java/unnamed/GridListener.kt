package unnamed

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.MenuItem

/** What a [DashboardContainer] asks of the grid that owns it: tiles, menus, and approval of its changes. */
interface GridListener {
    /** The content of a block's tile. */
    fun createCell(cell: BlockRef): Node

    /** The name in a block's header; empty for none. */
    fun containerNameFor(cell: BlockRef): String

    /** Graphics shown after the name in a block's header. */
    fun headerGraphics(cell: BlockRef): List<Label>

    /**
     * Context-menu entries for the block.
     */
    fun cellMenuItems(cell: BlockRef): List<MenuItem>

    /** More context-menu entries: for a block, or with a null [cell] for the free slot at column [x], row [y]. */
    fun canvasMenuItems(x: Int, y: Int, cell: BlockRef?): List<MenuItem> = emptyList()

    /** Shows the quick menu of the free slot at column [x], row [y]. */
    fun showCanvasMenu(x: Int, y: Int)

    /** True if the blocks may be removed. */
    fun approveRemoval(list: List<BlockRef>): Boolean

    /** An unused id for a new empty block. */
    fun nextCellId(): String

    /** Called after every change of the blocks or the grid. */
    fun onLayoutChanged()

    /**
     * Asked to edit the block [cell].
     */
    fun editCell(cell: BlockRef)

    /**
     * Asked to edit the container itself.
     */
    fun editContainer()
}
