/*
 * During a template drag, accepts a copy and highlights the block under the pointer, or hides the
 * marker when there is no block there. Other formats pass through unconsumed.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

class DragOverHandler(private val host: DashboardCanvas) : EventHandler<DragEvent> {

    override fun handle(e: DragEvent) {
        if (!e.dragboard.hasContent(DashboardCanvas.dataFormat)) return
        val target = host.blockAtFor(e.sceneX, e.sceneY)
        if (target != null) {
            e.acceptTransferModes(TransferMode.COPY)
            host.showHighlightFor(target)
        } else {
            host.dropMarker.isVisible = false
        }
        e.consume()
    }
}
