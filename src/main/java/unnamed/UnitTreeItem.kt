/*
 * Keeps a JavaFX tree item in step with a TreeUnit model: childItems holds one item per model
 * child, and the shown children are a filtered subset of it in the same order. refresh rebuilds
 * childItems and then calls applyFilter, which recurses into shown children; refresh itself
 * recurses only when forced. A child stays shown if it or any descendant matches, so ancestors of
 * a match remain visible.
 */
package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Index
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeTableView

/**
 * Tree node that mirrors a [TreeUnit] and its children, with filtering of the visible children.
 */
open class UnitTreeItem(unit: TreeUnit) : TreeItem<TreeUnit>(unit) {

    private val childItems = ArrayList<UnitTreeItem>()

    fun refresh(filter: TreeFilter, forceVisibility: Boolean) {
        // Units marked for deletion are dropped first so the index walk below no longer meets
        // them.
        childItems.removeIf { it.value is AbstractUnit && it.value.isMarkedForDeletion }

        val modelChildren = value.children as List<TreeUnit>
        modelChildren.forEachIndexed { index, modelChild ->
            if (index < childItems.size) {
                // A mismatch inserts rather than replaces, and the trim below drops surplus items;
                // for example items [A, B] against model [X, A] become [X, A, B], then [X, A].
                if (childItems[index].value !== modelChild) {
                    childItems.add(index, createChild(modelChild))
                }
            } else {
                childItems.add(createChild(modelChild))
            }
        }

        while (childItems.size > modelChildren.size) {
            childItems.removeLast()
        }

        applyFilter(filter)

        if (forceVisibility) {
            childItems.forEach { it.refresh(filter, forceVisibility) }
        }
    }

    open fun createChild(unit: TreeUnit): UnitTreeItem {
        return UnitTreeItem(unit)
    }

    fun applyFilter(filter: TreeFilter) {
        children.retainAll(childItems)

        // Counts items shown so far, giving each match its position among the shown children.
        var targetIndex = 0
        for (i in childItems.indices) {
            val child = childItems[i]
            if (isVisibleChild(child) && matchesUnitTree(filter, child.value)) {
                if (!children.contains(child)) {
                    children.add(targetIndex, child)
                }
                targetIndex++
                child.applyFilter(filter)
            } else {
                children.remove(child)
            }
        }
    }

    /**
     * Children of an Index are always shown; elsewhere units hidden in the tree are skipped.
     */
    private fun isVisibleChild(child: UnitTreeItem): Boolean {
        return value is Index || !TreeUnitFilter.isHidden(child.value)
    }

    private fun matchesUnitTree(filter: TreeFilter, unit: TreeUnit): Boolean {
        if (filter.text.isNullOrBlank()) return true
        if (unit is AbstractUnit && matchesUnit(filter, unit)) return true
        return unit.children.any { matchesUnitTree(filter, it) }
    }

    private fun matchesUnit(filter: TreeFilter, unit: AbstractUnit): Boolean {
        if (filter.isSearchTags) {
            val matchesTag = unit.commentTags.entries.any { e ->
                filter.matchesText(e.key) || filter.matchesText(e.value)
            }
            if (matchesTag) return true
        }
        val c = unit.comment
        return filter.matchesName(unit.name) ||
            (filter.isSearchComments && c != null && filter.matchesText(c))
    }

    /**
     * Based on the model, so an item whose children are all filtered out still looks expandable.
     */
    override fun isLeaf(): Boolean {
        return value.children.isEmpty()
    }

    fun selectUnit(treeView: TreeTableView<TreeUnit>, unit: AbstractUnit?) {
        // Recurses only through shown children, so filtered-out units are never selected.
        if (value === unit) treeView.selectionModel.select(this)
        for (element in this.children) {
            val child = element as UnitTreeItem
            child.selectUnit(treeView, unit)
        }
    }
}
