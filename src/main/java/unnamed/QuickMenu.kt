package unnamed

import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.stage.Popup

/** A small popup of large buttons; it hides when one of them is pressed or when it loses focus. */
class QuickMenu : Popup() {
    private val box = VBox(6.0)

    init {
        isAutoHide = true
        content += box
    }

    /** Gives the menu the dashboard's look. */
    fun styled(): QuickMenu = apply {
        box.styleClass += "quick-menu"
        // Added to the box because the popup has its own scene and does not share the owner's
        // stylesheets.
        box.stylesheets += DashboardContainer.stylesheet
    }

    fun box(): Pane = box

    fun addItem(node: Node) {
        box.children += node
        // Any action event reaching the node hides the menu, whatever else handles it.
        node.addEventHandler(ActionEvent.ACTION) { hide() }
    }
}
