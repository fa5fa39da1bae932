/*
 * Hides the canvas drop marker whenever a drag leaves.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.DragEvent

class DragExitHandler(private val host: DashboardCanvas) : EventHandler<DragEvent> {

    override fun handle(e: DragEvent) {
        host.dropMarker.isVisible = false
    }
}
