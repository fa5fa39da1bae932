package unnamed

/** The statement with its placeholders bound, and the bound values by placeholder name. */
data class RequestWithRows(val request: PostQuerySpec, val rows: List<Pair<String, Any?>>) : QueryOutcome
