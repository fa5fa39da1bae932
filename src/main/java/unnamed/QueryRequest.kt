package unnamed

/** A statement that [source] runs, with its row cap. */
class QueryRequest(val source: DataSource, val spec: PostQuerySpec, val maxRows: Int)
