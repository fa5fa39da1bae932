package unnamed

/**
 * Groups sources with a named target; ready marks whether the batch can be used.
 */
private class SourceBatch(val sources: List<DataSource>, val target: NamedTarget, val ready: Boolean)
