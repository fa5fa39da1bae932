/*
 * A JavaFX TreeItem that mirrors a FileNode. childItems keeps every child item, while the visible
 * children list holds only those that pass the host's filter. Building an item calls reload, which
 * refreshes the node from disk and creates child items, and each child reloads in turn.
 * applyFilter must be run again after the filter changes to update what is shown.
 */
package unnamed

import java.io.File
import java.util.Locale
import javafx.scene.control.TreeItem

/**
 * Класс-обертка для TreeItem. Он управляет "видимыми"
 * файлами на основе исходного списка.
 */
class FileTreeItem(
    private val owner: TreeViewHost,
    value: FileNode
) : TreeItem<FileNode?>(value) {
    private val childItems: MutableList<FileTreeItem> = ArrayList()

    init {
        reload()
    }

    fun reload() {
        childItems.clear()
        value!!.loadChildren()
        for (n in value!!.children) {
            val item = FileTreeItem(owner, n)
            // Children of a node without a file, such as the root, start expanded.
            if (!value!!.hasFile()) item.isExpanded = true
            childItems.add(item)
        }
        // The name match is case-insensitive, and a later match replaces the earlier selectedItem.
        if (value.toString().equals(owner.selectedName, ignoreCase = true)) owner.selectedItem = this
        applyFilter()
    }


    /**
     * Применяет фильтр к этому узлу и всем его дочерним элементам
     */
    fun applyFilter() {
        // Removes visible items that a reload has replaced.
        children.retainAll(childItems)
        var index = 0
        for (item in childItems) {
            // A child is hidden only when neither it nor any of its descendants matches and this
            // node itself does not match. So a matching folder shows all of its children.
            if (!isVisible(item.value!!) && !matchesFilter(value!!)) {
                children.remove(item)
            } else {
                // index keeps the reinserted items in childItems order.
                if (!children.contains(item)) children.add(index, item)
                index++
                item.applyFilter()
            }
        }
    }


    private fun isVisible(node: FileNode): Boolean {
        val filter = owner.filter
        if (filter.isNullOrBlank()) return true
        if (matchesFilter(node)) return true
        if (node.isFolder()) {
            for (child in node.children) {
                if (isVisible(child)) return true
            }
        }
        return false
    }


    private fun matchesFilter(node: FileNode): Boolean {
        val filter = owner.filter?.lowercase()
        if (filter.isNullOrBlank()) return false
        if (!node.hasFile()) return false

        val path = node.file!!.path.lowercase()
        if (path.contains(filter)) return true

        if (!node.isFolder()) {
            // This reads the whole file through getText. After a read error, the stored error
            // message is what gets searched.
            if (node.text!!.lowercase(Locale.getDefault()).contains(filter)) return true
        }
        return false
    }


    /* Ищет FileTreeItem, соответствующий исходному файлу  */
    fun findItem(targetFile: File): FileTreeItem? {
        val node = value!!
        if (node.hasFile() && node.file == targetFile) return this

        // The search is depth-first over childItems, so items hidden by the filter are still
        // found.
        for (item in childItems) {
            val found = item.findItem(targetFile)
            if (found != null) return found
        }
        return null
    }

}
