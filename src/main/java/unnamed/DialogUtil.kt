package unnamed

import javafx.animation.PauseTransition
import javafx.scene.Node
import javafx.scene.control.Dialog
import javafx.stage.Window
import javafx.stage.WindowEvent
import javafx.util.Duration

/** Finds the window that dialogs of a thing open over. */
object DialogUtil {
    /**
     * Falls back to the focused window when the thing yields none or is of another type; null if
     * no window is focused.
     */
    fun ownerOf(x: Any?): Window? = when (x) {
        is Dialog<*> -> x.dialogPane.scene?.window
        is Node -> x.scene?.window
        is Window -> x
        is Workspace -> x.window
        else -> null
    } ?: Window.getWindows().firstOrNull { it.isFocused }

    /**
     * Sizes [dialog] to its content and centres it over its owner once it is shown. A window manager
     * can place the first decorated window of a run at 200 x 200 in a corner while the toolkit learns
     * the frame's size, so this waits for that to settle.
     */
    fun fitWhenShown(dialog: Dialog<*>) {
        val window = dialog.dialogPane.scene.window
        window.addEventHandler(WindowEvent.WINDOW_SHOWN) {
            PauseTransition(Duration.millis(250.0)).apply {
                setOnFinished {
                    // A dialog closed during the pause is left alone.
                    if (!window.isShowing) return@setOnFinished
                    window.sizeToScene()
                    // Without an owner, the dialog is centred on the screen instead.
                    val over = dialog.owner ?: return@setOnFinished window.centerOnScreen()
                    // An owner at x 100 and 800 wide with a 400-wide dialog gives x = 100 + (800 -
                    // 400) / 2 = 300.
                    window.x = over.x + (over.width - window.width) / 2
                    window.y = over.y + (over.height - window.height) / 2
                }
            }.play()
        }
    }
}
