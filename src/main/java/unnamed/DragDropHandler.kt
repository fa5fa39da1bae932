/*
 * Handles a template drop on the canvas. It hides the drop marker, matches the dragboard content
 * against the DataSourceTemplate names and inserts that template at the block under the pointer.
 * The drop is marked complete only when both the template and the block are found.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent

class DragDropHandler(private val host: DashboardCanvas) : EventHandler<DragEvent> {

    override fun handle(e: DragEvent) {
        val board = e.dragboard
        if (!board.hasContent(DashboardCanvas.dataFormat)) return
        host.dropMarker.isVisible = false
        val template = DataSourceTemplate.entries.firstOrNull { it.name == board.getContent(DashboardCanvas.dataFormat) }
        val target = host.blockAtFor(e.sceneX, e.sceneY)
        if (template != null && target != null) {
            host.insertFor(template, target)
            e.isDropCompleted = true
        }
        e.consume()
    }
}
