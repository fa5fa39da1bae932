package unnamed

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.Region

/**
 * An icon of the program. The program ships no art: an icon draws as an empty 16 x 16 region
 * with the style class "icon-<name>", or as its [glyph] character where it has one.
 */
class DashboardIcon(val name: String, private val glyph: String? = null) {

    /**
     * A glyph icon only sets a minimum width, so its label can grow with its font. An icon without
     * a glyph is pinned to exactly 16 x 16.
     */
    fun toNode(): Node = if (glyph != null) {
        Label(glyph).apply { styleClass += "icon-$name"; minWidth = SIZE; alignment = Pos.CENTER }
    } else {
        Region().apply {
            styleClass += "icon-$name"
            setMinSize(SIZE, SIZE)
            setPrefSize(SIZE, SIZE)
            setMaxSize(SIZE, SIZE)
        }
    }

    /** The node, with [accessibleName] read out by assistive technology. */
    fun toNode(accessibleName: String): Node = toNode().also { it.accessibleText = accessibleName }

    /**
     * Same node as toNode(), with no accessible text set.
     */
    fun createGraphic(): Node = toNode()

    override fun toString(): String = name

    private companion object {
        const val SIZE = 16.0
    }
}
