package unnamed

/** A resolution of [source]'s text: its [binding] and the results of the sources it read. */
class ResolvedQuery(val binding: QueryOutcome, val source: DataSource, val loaded: Map<DataSource, LoadResult>) {

    /** The source whose column supplied the placeholder [name], if a source did. */
    fun sourceFor(name: String): DataSource? = loaded.entries.firstOrNull { (_, result) ->
        result is ResolvedColumns && result.columns.find(name) != null
    }?.key
}
