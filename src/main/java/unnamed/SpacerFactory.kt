package unnamed

import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region

/** Small layout pieces for rows of controls. */
object SpacerFactory {
    /** An empty region that takes the free width of its HBox. */
    fun create(): Node = Region().also { HBox.setHgrow(it, Priority.ALWAYS) }

    /** Adds [styleClasses] to [node] and returns it. */
    fun styled(node: Node, vararg styleClasses: String): Node = node.apply { styleClass.addAll(*styleClasses) }
}
