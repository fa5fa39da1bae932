package unnamed

object SourceUtils {
    fun toRows(payload: Payload): List<ColumnDef> {
        return TreeItemUtils.buildPairs(LoadedQuery.from(payload))
    }

    private fun parentOf(source: DataSource): DataSource? = source.parent

    // Walks up the parent chain of source, including source itself
    fun isDescendantOf(source: DataSource, ancestor: DataSource): Boolean =
        generateSequence(source) { parentOf(it) }.any { it === ancestor }
}
