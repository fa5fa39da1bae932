/*
 * Deduplicates query runs keyed by source, SQL, row values and row limit, so subscribers to the
 * same run share one in-flight PendingResult. Successful outcomes are converted to column rows and
 * stored per source. Invalidation drops pending and stored entries for a source and for every
 * source that has it in its parent chain.
 */
package unnamed

class QueryCache(private val send: (QueryRequest, (ResolveOutcome) -> Unit) -> Unit) {
    private val pending = LinkedHashMap<RunKey, PendingResult>()
    private val results = LinkedHashMap<DataSource, List<ColumnDef>>()

    fun resultsFor(source: DataSource): List<ColumnDef>? = results[source]

    fun subscribe(
        source: DataSource,
        request: RequestWithRows,
        maxRows: Int,
        callback: (ResolveOutcome) -> Unit,
    ) {
        // Requests that differ only in maxRows get separate entries and separate sends.
        val key = RunKey(source, request.request.sql, request.rows, maxRows)
        // An existing entry, finished or not, answers the new callback without sending again.
        pending[key]?.let {
            it.addCallback(callback)
            return
        }

        val entry = PendingResult()
        // The entry is stored before send, so a reply that arrives synchronously still finds it
        // current.
        pending[key] = entry
        entry.addCallback(callback)

        send(QueryRequest(source, request.request, maxRows)) { outcome ->
            // Only store the rows if this entry has not been replaced or removed meanwhile
            if (outcome is OutcomeFound && pending[key] === entry) {
                results[source] = SourceUtils.toRows(outcome.payload)
            }
            entry.complete(outcome)
        }
    }

    fun invalidate(source: DataSource) {
        // The removed keys are no longer deduplicated, so the next subscribe for them sends again.
        pending.keys.removeAll { matchesSource(source, it) }
        results.keys.removeAll { sameSource(source, it) }
    }

    fun removeFailed() {
        // Only entries that completed with OutcomeMissing are dropped; other outcomes
        // stay cached.
        pending.values.removeAll { it.isFailed }
    }

    fun clear() {
        pending.clear()
        results.clear()
    }

    private fun matchesSource(source: DataSource, key: RunKey): Boolean =
        SourceUtils.isDescendantOf(key.source, source)

    private fun sameSource(source: DataSource, other: DataSource): Boolean =
        SourceUtils.isDescendantOf(other, source)
}
