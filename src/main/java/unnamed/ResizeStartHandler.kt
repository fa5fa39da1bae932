package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/** Starts a resize when a press lands on the window's border, and keeps the press from the nodes below. */
internal class ResizeStartHandler(private val state: ResizeState, private val scene: Scene) : EventHandler<Event> {
    override fun handle(event: Event) {
        onMousePressed(event as MouseEvent)
    }

    fun onMousePressed(event: MouseEvent) {
        // Only the primary button resizes; any other button records an idle press.
        val edges = if (event.button == MouseButton.PRIMARY) ResizeState.edgesAt(scene, event.sceneX, event.sceneY) else 0
        // Every press is recorded, so a press off the border leaves the state idle and ends an
        // earlier resize.
        state.start(edges, event.screenX, event.screenY, scene.window.width, scene.window.height)
        if (state.isResizing()) {
            // The title bar under the top border still gets the drag and the release, so its state
            // from an earlier press is cleared: it must not also move or snap the window.
            generateSequence(event.target as? Node) { it.parent }.filterIsInstance<CustomTitleBar>().firstOrNull()?.apply {
                pressed = false
                dragged = false
            }
            // Consumed so the nodes below, such as the title bar, do not handle the press.
            event.consume()
        }
    }
}
