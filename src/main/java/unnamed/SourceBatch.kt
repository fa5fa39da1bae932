package unnamed

/**
 * A source's run state: the query texts it was recorded for, its status, and check, true when a fresh resolution may replace it.
 */
internal class SourceBatch(val path: List<String?>, val status: NamedTarget, val check: Boolean)
