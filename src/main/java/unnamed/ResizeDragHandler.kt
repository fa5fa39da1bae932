/*
 * Resizes the window while an edge drag is in progress. It reads the drag origin from a shared
 * resize state and writes the new bounds straight to the stage. Dragging the left or top edge
 * moves the origin so the opposite edge stays put, while dragging the right or bottom edge takes
 * the cursor's scene position as the new size. When the size option is on, a popup near the
 * bottom-right corner shows the current size.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.stage.Popup
import javafx.stage.Stage

internal class ResizeDragHandler(private val state: ResizeState, private val scene: Scene, private val minStageWidth: Double, private val minStageHeight: Double, private val sizeLabel: Label, private val sizePopup: Popup) : EventHandler<Event> {
    override fun handle(event: Event) {
        onMouseDragged(event as MouseEvent)
    }
        fun onMouseDragged(event: MouseEvent) {
            if (state.isIdle()) return
            val stage = scene.window as Stage
            var newX = stage.x
            var newY = stage.y
            var newW = stage.width
            var newH = stage.height

            if (state.isLeft()) {
                // Width grows as the cursor moves left of where the press began: starting at 500
                // with width 400, a cursor at 450 gives 450.
                val targetW = state.startScreenX() - event.screenX + state.startWidth()
                newW = targetW.coerceAtLeast(minStageWidth)
                // Below the minimum, x is pinned so the right edge stays where it was instead of
                // following the cursor.
                newX = if (targetW >= minStageWidth) event.screenX else stage.x + stage.width - minStageWidth
            }
            if (state.isRight()) {
                newW = event.x.coerceAtLeast(minStageWidth)
            }
            if (state.isTop()) {
                val targetH = state.startScreenY() - event.screenY + state.startHeight()
                newH = targetH.coerceAtLeast(minStageHeight)
                newY = if (targetH >= minStageHeight) event.screenY else stage.y + stage.height - minStageHeight
            }
            if (state.isBottom()) {
                newH = event.y.coerceAtLeast(minStageHeight)
            }

            stage.x = newX; stage.y = newY; stage.width = newW; stage.height = newH

            if (ModernUIEngine.showWindowSizeOption().isEnabled()) {
                // Show/update popup with current size
                sizeLabel.text = "${newW.toInt()} × ${newH.toInt()}"
                if (!sizePopup.isShowing) sizePopup.show(stage)
                sizePopup.x = stage.x + stage.width - sizeLabel.width - 20
                sizePopup.y = stage.y + stage.height - sizeLabel.height - 20
            }
        }
}
