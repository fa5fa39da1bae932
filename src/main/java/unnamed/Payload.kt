package unnamed

import com.wisecoders.dbschema.schema.ValueType

/**
 * The result of a query: its column names and types and its rows, up to the page size. [capped]
 * is true when the query had more rows than the page size.
 */
class Payload {
    /**
     * 0 means no cap; kept by clear.
     */
    private var pageSize = 0
    private val rows = mutableListOf<List<Any?>>()

    var columnNames: List<String> = emptyList()
        private set
    var columnTypes: List<ValueType?> = emptyList()
        private set
    var capped = false
        private set
    var finished = false
        private set

    /** The row cap; 0 means none. */
    val rowLimit: Int get() = pageSize
    val rowCount: Int get() = rows.size

    fun rowCount(): Int = rowCount

    fun setPageSize(size: Int) {
        pageSize = size
    }

    fun columnCount(): Int = columnNames.size

    fun valueAt(row: Int, column: Int): Any? = rows[row][column]

    /** Drops the columns and rows of an earlier load; the page size stays. */
    fun clear() {
        columnNames = emptyList()
        columnTypes = emptyList()
        rows.clear()
        capped = false
        finished = false
    }

    fun setColumns(names: List<String>, types: List<ValueType?>) {
        columnNames = names
        columnTypes = types
    }

    /** Adds a row; false, and the payload counts as capped, once the page is full. */
    fun addRow(values: List<Any?>): Boolean {
        // True only with a cap set and the page already full: with a page size of 100, the 101st
        // row is refused and marks the payload capped.
        if (pageSize in 1..rows.size) {
            capped = true
            return false
        }
        rows += values
        return true
    }

    /** Takes the page size, columns and rows of [other] in place of its own. */
    fun copyFrom(other: Payload) {
        // Clear first so nothing of the earlier load remains beside the copied rows.
        clear()
        pageSize = other.pageSize
        setColumns(other.columnNames, other.columnTypes)
        // The list of rows is copied; each row's list is shared with [other].
        rows.addAll(other.rows)
        capped = other.capped
        finished = other.finished
    }

    /** Marks the load complete. */
    fun finish() {
        finished = true
    }
}
