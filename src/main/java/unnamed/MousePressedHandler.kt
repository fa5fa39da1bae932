/*
 * On a mouse press, records the screen position as the canvas anchor and focuses the cell under
 * the pointer, falling back to the root cell.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class MousePressedHandler(private val host: DashboardCanvas) : EventHandler<MouseEvent> {

    override fun handle(e: MouseEvent) {
        host.anchorX = e.screenX
        host.anchorY = e.screenY
        val cell = host.cellAtFor(e.sceneX, e.sceneY)
        host.focusedCell = cell ?: host.rootCell
    }
}
