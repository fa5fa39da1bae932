package unnamed

/** The text is refused: it is a `%` line that no run takes. */
object TextItem : QueryOutcome
