/*
 * Maps the border edges under the mouse to a resize cursor and sets it on the scene.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.Scene
import javafx.scene.input.MouseEvent

/** Shows the resize cursor of the border edge or corner under the mouse. */
internal class ResizeCursorHandler(private val scene: Scene) : EventHandler<Event> {
    override fun handle(event: Event) {
        onMouseMoved(event as MouseEvent)
    }

    fun onMouseMoved(event: MouseEvent) {
        // edgesAt returns bits, so a corner is two edges or'ed together: TOP or LEFT = 5 gives
        // NW_RESIZE. A 0, off the border or on a stage that cannot resize, gives DEFAULT.
        val cursor = when (ResizeState.edgesAt(scene, event.sceneX, event.sceneY)) {
            ResizeState.LEFT, ResizeState.RIGHT -> Cursor.H_RESIZE
            ResizeState.TOP, ResizeState.BOTTOM -> Cursor.V_RESIZE
            ResizeState.TOP or ResizeState.LEFT -> Cursor.NW_RESIZE
            ResizeState.TOP or ResizeState.RIGHT -> Cursor.NE_RESIZE
            ResizeState.BOTTOM or ResizeState.LEFT -> Cursor.SW_RESIZE
            ResizeState.BOTTOM or ResizeState.RIGHT -> Cursor.SE_RESIZE
            else -> Cursor.DEFAULT
        }
        // The cursor is set only when it changes.
        if (scene.cursor != cursor) scene.cursor = cursor
    }
}
