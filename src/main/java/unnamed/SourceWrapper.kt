package unnamed

/** A placeholder of the source cannot be bound. */
class SourceWrapper(val source: NamedSource) : ChangeEvent
