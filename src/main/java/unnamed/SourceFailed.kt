package unnamed

/** The query failed, or no connection could be opened. */
class SourceFailed(val cause: Throwable) : ChangeEvent
