/*
 * Starts a copy drag from a tree cell, putting the entry's description on the dragboard as a
 * string.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode

internal class CellDragStartHandler(private val cell: ItemTreeCell) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) = startDrag(event)

    fun startDrag(event: MouseEvent) {
        // Empty cells and entries without a description start no drag and leave the event
        // unconsumed.
        val item = cell.item as SourceEntry? ?: return
        val description = item.description ?: return
        val dragboard = cell.startDragAndDrop(TransferMode.COPY)
        val content = ClipboardContent().apply { putString(description) }
        dragboard.setContent(content)
        event.consume()
    }
}
