package unnamed

/** The source's text is refused. */
object SourceRefused : ChangeEvent
