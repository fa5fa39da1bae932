package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.CacheHint
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Handles a press on the custom title bar: it records where the press landed so the drag and
 * release handlers can move and snap the stage.
 */
internal class SnapPressHandler(private val owner: CustomTitleBar) : EventHandler<Event> {
    override fun handle(event: Event) {
        // The cast assumes the handler is only given mouse events.
        onMousePressed(event as MouseEvent)
    }

    fun onMousePressed(event: MouseEvent) {
        // Only a primary press starts a move, but any button resets the drag state.
        owner.pressed = event.button == MouseButton.PRIMARY
        owner.dragged = false
        // Offsets of the cursor from the stage's corner, kept while the stage follows the cursor.
        owner.dragStartX = event.screenX - owner.stage.x
        owner.dragStartY = event.screenY - owner.stage.y
        // The raw screen x of the press. [toggleMaximizeFor] may rescale dragStartX, but never
        // this value.
        owner.dragOffset = event.screenX
        if (owner.pressed) {
            // A cached root repaints faster while the window moves; the release handler turns it off.
            owner.stage.scene.root.isCache = true
            owner.stage.scene.root.cacheHint = CacheHint.SPEED
        }
    }
}
