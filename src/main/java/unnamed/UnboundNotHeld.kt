package unnamed

/** No variable in scope and no column of an ancestor source has the name. */
object UnboundNotHeld : Marker
