package unnamed

import javafx.scene.control.TreeView

/**
 * The owner of the scripts tree: the filter text and the selection, which the tree items restore
 * by name after they are rebuilt.
 */
class TreeViewHost(private val tree: TreeView<FileNode?>) {

    /** The filter as typed; blank shows every file. */
    var filter: String? = null

    /** The name of the selected file, kept across rebuilds. */
    var selectedName: String? = null

    var selectedItem: FileTreeItem? = null
        set(value) {
            field = value
            // Setting null leaves the tree's current selection as it is.
            if (value != null) tree.selectionModel.select(value)
        }

    init {
        // A cleared selection keeps the last name, so a rebuild can still restore it.
        tree.selectionModel.selectedItemProperty().addListener { _, _, item ->
            if (item != null) selectedName = item.value?.toString()
        }
    }
}
