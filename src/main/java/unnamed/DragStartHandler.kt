package unnamed

import javafx.event.EventHandler
import javafx.scene.control.Button
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode

/** Starts dragging a toolbar button onto the dashboard; the drag carries the name of [kind]. */
class DragStartHandler(private val button: Button, private val kind: DataSourceTemplate) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        // Only COPY is offered, so the drop target must accept a copy.
        val dragboard = button.startDragAndDrop(TransferMode.COPY)
        // The payload is only the constant's name under the canvas's own format.
        dragboard.setContent(mapOf(DashboardCanvas.dragFormat to kind.name))
        // Consumed so no other handler acts on the same press.
        event.consume()
    }
}
