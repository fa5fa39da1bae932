/*
 * Helpers for walking data source hierarchies and tree items, plus pairing a loaded query's column
 * names with their types.
 */
package unnamed

import javafx.scene.control.TreeItem

object TreeItemUtils {
    fun buildPairs(query: LoadedQuery): List<NamedValueType> {
        // Each name is paired with the type at its own index, keeping column order.
        return query.columnNames.mapIndexed { i, s ->
            NamedValueType(s, query.columnType(i))
        }
    }

    // A leaf is terminal; an unbound wrapper is terminal when its wrapped marker is.
    private fun isTerminalRec(marker: Marker): Boolean {
        // Recurses into the target of the wrapper's named source until it reaches a non-wrapper.
        return marker is LeafNode || (marker is UnboundSourceUnbound && isTerminalRec(marker.inner.target))
    }

    private fun collectAncestors(source: DataSource): List<DataSource> {
        // Lists the nearest parent first, up to the root; the source itself is excluded and a root
        // gives an empty list.
        return generateSequence(source.parent, ::parentOf).toList()
    }

    private fun collectDescendants(source: DataSource): List<DataSource> {
        // Pre-order: children A (with child A1) and B give [A, A1, B].
        return source.children.flatMap { listOf(it) + collectDescendants(it) }
    }

    private fun findItemRecursive(item: TreeItem<Any?>, function: (Any?) -> Boolean): TreeItem<Any?>? {
        // Checks the starting item first, then its children depth-first, returning the first
        // match.
        if (function(item.value)) return item
        for (child in item.children) {
            val found = findItemRecursive(child, function)
            if (found != null) return found
        }
        return null
    }

    private fun parentOf(source: DataSource): DataSource? {
        return source.parent
    }

    fun ancestors(source: DataSource) = collectAncestors(source)

    fun findItem(item: TreeItem<Any?>, function: (Any?) -> Boolean) = findItemRecursive(item, function)

    fun descendants(source: DataSource) = collectDescendants(source)

    fun isTerminal(marker: Marker) = isTerminalRec(marker)
}
