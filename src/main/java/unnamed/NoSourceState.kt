package unnamed

/** The node has no data source. */
object NoSourceState : ChangeEvent
