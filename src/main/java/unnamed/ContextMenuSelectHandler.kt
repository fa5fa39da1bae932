/*
 * Selects the cell's tree row when a context menu is requested on a non-empty cell that is not
 * already selected.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

internal class ContextMenuSelectHandler(private val cell: ItemTreeCell) : EventHandler<ContextMenuEvent> {
    override fun handle(event: ContextMenuEvent) = selectOnContextMenu(event)

    fun selectOnContextMenu(event: ContextMenuEvent) {
        if (!cell.isEmpty && !cell.isSelected) cell.treeView.selectionModel.select(cell.index)
    }
}
