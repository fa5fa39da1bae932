package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.MouseEvent
import javafx.stage.Popup
import javafx.stage.Screen
import javafx.stage.Stage

internal class ResizeReleaseHandler(private val popup: Popup, private val state: ResizeState, private val scene: Scene, private val startY: kotlin.jvm.internal.Ref.DoubleRef, private val startHeight: kotlin.jvm.internal.Ref.DoubleRef, private val moved: kotlin.jvm.internal.Ref.BooleanRef) : EventHandler<Event> {
    override fun handle(event: Event) {
        onResizeReleased(event as MouseEvent)
    }
        fun onResizeReleased(event: MouseEvent) {
            popup.hide()
            if (!state.isResizing()) return
            val stage = scene.window as Stage
            val screens = Screen.getScreensForRectangle(event.screenX, event.screenY, 1.0, 1.0)
            val screen = if (screens.isNotEmpty()) screens[0] else null
            if (screen != null) {
                val y = screen.visualBounds
                val snapDistY = 25.0
                // Both tests use a 25 pixel band inside the visual bounds of the screen under the
                // cursor.
                val nearTop = stage.y <= y.minY + snapDistY
                val nearBottom = stage.y + stage.height >= y.maxY - snapDistY
                if ((state.isTop() && nearTop) || (state.isBottom() && nearBottom)) {
                    // Remember the previous position, then stretch to the full screen height
                    startY.element = state.startScreenY() - (state.startScreenY() - stage.y)
                    startHeight.element = state.startHeight()
                    moved.element = true
                    // Stretches the stage to the full visual height of that screen.
                    stage.y = y.minY
                    stage.width = stage.width // GTK drops a resize that sets the height alone
                    stage.height = y.height
                }
            }
        }
}
