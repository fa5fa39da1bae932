package unnamed

/** One row of a source's result: its columns with their values. */
class ColumnList(val entries: List<ColumnEntry>) {
    /** The entry of the column [name]; an exact match first, then one in any case. */
    fun find(name: String): ColumnEntry? =
        entries.firstOrNull { it.name == name } ?: entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
}

/** The columns of [payload] with the values of its first row; null values when it has no row. */
fun toLoadedValue(payload: Payload, source: DataSource? = null): ColumnList = ColumnList(
    (0 until payload.columnCount()).map { c ->
        ColumnEntry(
            payload.columnNames[c],
            if (payload.rowCount > 0) payload.valueAt(0, c) else null,
            source,
            payload.columnTypes[c],
        )
    }
)
