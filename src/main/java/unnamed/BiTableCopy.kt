package unnamed

/**
 * One copy of a column node's container, linked to the copy it is nested in.
 * [depth] is its nesting level, [context] the column list it draws.
 */
class BiTableCopy(
    private val parent: BiTableCopy?,
    private val container: ColumnNode,
    val depth: Int,
    val context: ColumnList
) {
    /** True if [other] is this copy or one of its parents. */
    fun descendsFrom(other: BiTableCopy): Boolean =
        generateSequence(this) { it.parent }.any { it === other }

    /** The rows of this copy and of the copies it is nested in, by their table's source; the nearest wins. */
    fun rows(): Map<DataSource, ColumnList> = generateSequence(this) { it.parent }
        .mapNotNull { copy -> copy.container.dataSource?.let { it to copy.context } }
        .distinctBy { it.first }.toMap()
}
