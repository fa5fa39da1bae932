package unnamed

import javafx.scene.Node

/**
 * A node in a hidden window, or under an invisible parent, counts as not showing.
 */
object NodeVisibility {
    /** True if [node] lies in a showing window and it and all its ancestors are visible. */
    fun isShowing(node: Node): Boolean =
        node.scene?.window?.isShowing == true && generateSequence(node) { it.parent }.all { it.isVisible }
}
