package unnamed

/**
 * What resolution needs beyond the source: the variables in scope of the node the source is run
 * for, and the rows of the table copies the node is drawn in, by the source that made each row.
 */
class ResolveContext(
    val variables: List<SeriesInfo> = emptyList(),
    val rows: Map<DataSource, ColumnList> = emptyMap(),
)
