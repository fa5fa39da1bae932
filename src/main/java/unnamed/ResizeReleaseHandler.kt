/*
 * Finishes an edge resize by hiding the size popup. If the dragged top or bottom edge ends within
 * 25 pixels of the screen's usable area, it stretches the window to the full usable height. Before
 * stretching, it stores the pre-snap y and height and sets the moved flag, in properties it shares
 * with the click handler.
 */
package unnamed

import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.MouseEvent
import javafx.stage.Popup
import javafx.stage.Screen
import javafx.stage.Stage

internal class ResizeReleaseHandler(private val popup: Popup, private val state: ResizeState, private val scene: Scene, private val startY: DoubleProperty, private val startHeight: DoubleProperty, private val moved: BooleanProperty) : EventHandler<Event> {
    override fun handle(event: Event) {
        onResizeReleased(event as MouseEvent)
    }
        fun onResizeReleased(event: MouseEvent) {
            // The popup is hidden before the resizing check, so it goes away on every release.
            popup.hide()
            if (!state.isResizing()) return
            val stage = scene.window as Stage
            // The 1x1 rectangle at the cursor picks the screen under the pointer, not the screen
            // the window mostly covers.
            val screens = Screen.getScreensForRectangle(event.screenX, event.screenY, 1.0, 1.0)
            val screen = if (screens.isNotEmpty()) screens[0] else null
            if (screen != null) {
                val visual = screen.visualBounds
                val snapDistY = 25.0
                val nearTop = stage.y <= visual.minY + snapDistY
                val nearBottom = stage.y + stage.height >= visual.maxY - snapDistY
                if ((state.isTop() && nearTop) || (state.isBottom() && nearBottom)) {
                    // Remember the previous position, then stretch to the full screen height
                    startY.value = state.startScreenY() - (state.startScreenY() - stage.y)
                    startHeight.value = state.startHeight()
                    moved.value = true
                    stage.y = visual.minY
                    stage.width = stage.width // GTK drops a resize that sets the height alone
                    stage.height = visual.height
                }
            }
        }
}
