package unnamed

import com.wisecoders.dbschema.schema.ValueType

/** A loaded result, kept apart from the payload it was read from. */
class LoadedQuery(
    val columnNames: List<String>,
    private val columnTypes: List<ValueType?>,
    val rows: List<List<Any?>>,
) {
    /**
     * The same list as columnNames.
     */
    val names: List<String> get() = columnNames

    /**
     * An index past the known types gives null, not an exception.
     */
    fun columnType(i: Int): ValueType? = columnTypes.getOrNull(i)

    /** True for a column a chart can draw as values: a numeric one. */
    fun isSelectedAt(i: Int): Boolean = columnType(i)?.isNumeric == true

    companion object {
        /**
         * Copies the names, types and rows, so a later clear or load of the payload leaves this
         * result as it was.
         */
        fun from(payload: Payload) = LoadedQuery(
            payload.columnNames.toList(),
            payload.columnTypes.toList(),
            (0 until payload.rowCount).map { r -> (0 until payload.columnCount()).map { c -> payload.valueAt(r, c) } },
        )
    }
}
