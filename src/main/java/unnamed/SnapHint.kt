package unnamed

import javafx.scene.Scene
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle

/**
 * A translucent window previewing where a dragged stage lands when it is released at a screen
 * edge. The title bar sets its owner and places it.
 */
class SnapHint {
    val stage = Stage(StageStyle.TRANSPARENT).apply {
        val shade = Region().apply {
            style = "-fx-background-color: rgba(70,130,200,0.25); -fx-border-color: rgba(70,130,200,0.7); " +
                "-fx-border-width: 2; -fx-background-radius: 6; -fx-border-radius: 6;"
            // The shade takes no mouse events.
            isMouseTransparent = true
        }
        // A transparent fill lets the shade's 25% alpha show what lies behind it.
        scene = Scene(shade, Color.TRANSPARENT)
    }

    fun getWindow(): Stage = stage

    /** Shows the hint and raises its owner over it (where the window system lets it), so the dragged window stays in sight. */
    fun show() {
        // A second call while shown does nothing, so repeated drag events do not raise the owner
        // again.
        if (stage.isShowing) return
        stage.show()
        (stage.owner as? Stage)?.toFront()
    }

    fun hide() = stage.hide()

    fun dispose() = stage.close()
}
