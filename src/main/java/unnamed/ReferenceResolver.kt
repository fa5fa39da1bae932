package unnamed

/**
 * Loest einen Platzhalter einer Datenquelle auf. Fehlt dabei das Ergebnis einer
 * anderen Datenquelle, wird diese zuerst geladen und die Aufloesung danach
 * wiederholt.
 */
internal class ReferenceResolver(private val executor: BackgroundExecutor) {
    private val cache : MutableMap<DataSource, LoadResult> = LinkedHashMap()

    fun resolve(source: DataSource, name: String, complete: (ResolvedQuery) -> Unit) {
        var missing : DataSource? = null
        val binding = QueryResolver.resolve(source, name, ColumnLoader.create(source) { node ->
            cache[node] ?: run {
                // Die erste noch unbekannte Datenquelle wird nachgeladen.
                missing = missing ?: node
                NoneResult
            }
        }, executor.context())
        // The captured value is copied into a val, because a lambda-captured var cannot be
        // smart-cast.
        val pending = missing
        if (pending == null) {
            // A snapshot of the cache is handed on, so later loads do not change what the caller
            // sees.
            complete(ResolvedQuery(binding, source, cache.toMap()))
            return
        }
        // Each pass loads at most one missing source and then resolves again, until no source is
        // missing.
        load(pending) { result ->
            cache[pending] = result
            resolve(source, name, complete)
        }
    }

    private fun load(source: DataSource, complete: (LoadResult) -> Unit) {
        val text = QueryTextUtils.queryOf(source)
        // A source with no query text cannot be resolved, so it counts as having no result.
        if (text == null) {
            complete(NoneResult)
            return
        }
        resolve(source, text) { resolved ->
            when (val binding = resolved.binding) {
                is NamedSource -> complete(UnboundResult(binding))
                is TextItem -> complete(NoneResult)
                is RequestWithRows -> executor.execute(source, binding, source.rowLimit) { outcome ->
                    when (outcome) {
                        is OutcomeFound -> complete(ResolvedColumns(toLoadedValue(outcome.payload, source.takeIf { outcome.payload.rowCount > 0 })))
                        is OutcomeMissing -> complete(NoneResult)
                    }
                }
            }
        }
    }
}
