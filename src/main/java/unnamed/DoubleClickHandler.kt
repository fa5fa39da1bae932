/*
 * Opens a child source entry for editing on a primary-button double-click when the pane allows
 * editing that source.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class DoubleClickHandler(
        private val cell: ItemTreeCell,
        private val pane: SourcesPane) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) = onDoubleClick(event)

    fun onDoubleClick(event: MouseEvent) {
        val entry = cell.item as? ChildSourceEntry ?: return
        val source = entry.source ?: return
        // Any other click, or a source that is not editable, leaves the event unconsumed for other
        // handlers.
        if (event.button == MouseButton.PRIMARY && event.clickCount == 2 && SourcesPane.isEditableFor(pane, source)) {
            event.consume()
            pane.onEdit(source)
            // The tree is rebuilt after onEdit so it reflects the source just edited.
            pane.rebuildTree()
        }
    }
}
