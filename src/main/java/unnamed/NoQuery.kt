package unnamed

/** The source [query] has no text to run. */
class NoQuery(val query: DataSource) : ChangeEvent
