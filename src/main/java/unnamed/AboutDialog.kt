package unnamed

import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.layout.VBox
import javafx.stage.Window

/** Shows the program's name, what it is, and the Java and JavaFX versions it runs on. */
class AboutDialog(owner: Window) : BaseDialog(owner) {

    init {
        title = rx.text("title.text")
    }

    override fun createContentPane(): Node = VBox(
        8.0,
        rx.label("name").apply { styleClass += "dialog-header-title" },
        rx.label("description").apply { isWrapText = true },
        rx.label("versions", System.getProperty("java.version"), System.getProperty("javafx.version"))
    ).apply {
        // The fixed 380 width makes the wrapped description break there instead of widening the
        // dialog.
        padding = Insets(10.0)
        BaseDialog.applyWidth(this, 380.0)
    }

    override fun createButtons() {
        // Close applies, so it goes through apply(). Here apply() always returns CLOSE.
        addCloseButton()
    }
}
