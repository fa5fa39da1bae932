package unnamed

/**
 * One layout run of a dashboard: walks its nodes from the root pane, runs the source of every
 * drawn chart and table through [cache] and hands the results to [listener]. A table's children are
 * walked again for each copy its rows make, with their queries bound to that copy's row. [modified]
 * is the canvas's flag at the start; the run is the same either way. After [cancel] every late
 * result is dropped.
 */
class CanvasLayout(
    private val model: ContainerSpace,
    private val cache: QueryCache,
    private val executor: BackgroundExecutor,
    modified: Boolean,
    private val listener: LayoutListener,
) {
    /**
     * Once set, no result is delivered and finish is never called.
     */
    private var cancelled = false

    /** Loads still open, plus one for the walk itself; [LayoutListener.finish] follows the last. */
    private var open = 0

    fun start() {
        // Failed runs are dropped so this layout tries them again; good results stay shared.
        cache.removeFailed()
        // The walk holds a count of its own, so loads that end while it is still running cannot
        // bring the count to zero and finish early.
        open++
        walk(model.root, null)
        // Matches the walk's own count; finish follows here if every load has already ended.
        close()
    }

    fun cancel() {
        cancelled = true
    }

    private fun close() {
        // Called at most once, when the last open load ends.
        if (--open == 0 && !cancelled) listener.finish()
    }

    private fun walk(container: ContainerItem, copy: BiTableCopy?) {
        // Walks a copy, so changes to the children during the walk do not break it.
        for (node in container.children.toList()) {
            when (node) {
                is ChartConfig -> if (listener.claim(node, copy)) {
                    // A node the listener does not claim is not loaded.
                    load(node, copy, null) { _, payload -> listener.deliver(node, copy, payload) }
                }
                is ColumnNode -> {
                    // The template grid's charts are drawn under the table's own copy.
                    walk(node, copy)
                    if (listener.claim(node, copy)) {
                        // Capped at the table's copy limit instead of the source's row limit.
                        load(node, copy, node.copyLimit()) { source, payload -> expand(node, copy, source, payload) }
                    }
                }
                is ContainerItem -> walk(node, copy)
            }
        }
    }

    /** Makes a copy per row of the table's result; the tile builds their grids before they are walked. */
    private fun expand(column: ColumnNode, copy: BiTableCopy?, source: DataSource, payload: Payload) {
        // One copy per result row, each holding that row's values by column.
        val copies = (0 until payload.rowCount).map { r ->
            val row = ColumnList((0 until payload.columnCount()).map { c ->
                ColumnEntry(payload.columnNames[c], payload.valueAt(r, c), source, payload.columnTypes[c])
            })
            // A top-level table's copies have depth 1; each nested table adds one.
            BiTableCopy(copy, column, (copy?.depth ?: 0) + 1, row)
        }
        // Delivered before the copies are walked, so their grids exist when their charts are
        // claimed.
        listener.deliverRows(column, copy, copies, source, payload.rowCount)
        // Each copy walks the table's nodes again, bound to its row.
        for (rowCopy in copies) walk(column, rowCopy)
    }

    /** Resolves and runs the node's source, capped at [maxRows] (else the source's own limit), or says why it cannot. */
    private fun load(node: ChartModel, copy: BiTableCopy?, maxRows: Int?, found: (DataSource, Payload) -> Unit) {
        // Each early return reports why and opens no load.
        val source = node.dataSource ?: return listener.notifyChange(node, copy, NoSourceState)
        // A builder without tables says so; any other % line is refused by the resolver.
        if (source.bindingTarget == BindingTarget.BUILDER && source.builderQuery()?.depicts.isNullOrEmpty()) {
            return listener.notifyChange(node, copy, BuilderEmpty)
        }
        // A source without query text is reported.
        val text = QueryTextUtils.queryOf(source) ?: return listener.notifyChange(node, copy, NoQuery(source))
        val nodeExecutor = executorFor(node, copy)
        // Matched by the close at the end of the resolve callback.
        open++
        resolveReference(source, text, nodeExecutor) { resolved ->
            if (cancelled) return@resolveReference
            when (val binding = resolved.binding) {
                is NamedSource -> listener.notifyChange(node, copy, SourceWrapper(binding))
                TextItem -> listener.notifyChange(node, copy, SourceRefused)
                is RequestWithRows -> {
                    // Counted before the run starts, so the close at the end of the resolve cannot
                    // end the layout while this run is still open.
                    open++
                    nodeExecutor.execute(source, binding, maxRows ?: source.rowLimit) { outcome ->
                        if (cancelled) return@execute
                        when (outcome) {
                            is OutcomeFound -> found(source, outcome.payload)
                            is OutcomeMissing -> listener.notifyChange(node, copy, SourceFailed(outcome.error))
                        }
                        // Closed after the result or failure is handed on, so finish follows the
                        // last delivery.
                        close()
                    }
                }
            }
            close()
        }
    }

    /** The executor a node's source resolves with: runs go through [cache], placeholders see the node's scope. */
    private fun executorFor(node: ChartModel, copy: BiTableCopy?): BackgroundExecutor = object : CacheExecutor(executor, cache) {
        // The node's scope variables come first, then the dashboard's; outside a table copy there
        // are no row values.
        override fun context(): ResolveContext =
            ResolveContext(NameValidator.scopeOf(node).flatMap { it.variables }.toList() + model.variables, copy?.rows().orEmpty())
    }
}
