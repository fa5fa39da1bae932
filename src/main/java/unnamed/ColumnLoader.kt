package unnamed

/** Reads the result of a source while a text is resolved. */
class ColumnLoader private constructor(val source: DataSource, private val load: (DataSource) -> LoadResult) {

    /**
     * Runs the stored function on the given source, not on [source].
     */
    fun load(ancestor: DataSource): LoadResult = load.invoke(ancestor)

    companion object {
        // The only way to build one; the load function is kept as given.
        fun create(source: DataSource, load: (DataSource) -> LoadResult) = ColumnLoader(source, load)
    }
}
