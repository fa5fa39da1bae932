package unnamed

import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

/**
 * Ends a press on the window's border. The release handler stretches a window whose top or bottom
 * edge was let go near the screen's edge, remembering the bounds before; a plain click there (no
 * drag) must not stretch it, so that stretch is undone. Clicks on the border are kept from the
 * nodes below, so a double click on the top border does not maximize through the title bar.
 */
internal class ResizeClickHandler(private val state: ResizeState, private val scene: Scene, private val moved: BooleanProperty, private val startHeight: DoubleProperty, private val startY: DoubleProperty) : EventHandler<Event> {
    override fun handle(event: Event) {
        onMouseClicked(event as MouseEvent)
    }

    fun onMouseClicked(event: MouseEvent) {
        // A release without drag since the press is a plain click, so the stretch done on release
        // is undone to the press's y and height.
        if (moved.value && event.isStillSincePress) {
            val stage = scene.window as Stage
            stage.y = startY.value
            // JavaFX on Linux drops a resize that sets the height alone, so the width is set too.
            stage.width = stage.width
            stage.height = startHeight.value
        }
        // Cleared on every click, so the next release starts unstretched.
        moved.value = false
        // Consumed only when the press began a resize; other clicks reach the nodes below.
        if (state.isResizing()) event.consume()
    }
}
