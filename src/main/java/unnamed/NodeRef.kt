package unnamed

/** Marker referring to a series. */
class NodeRef(private val source: SeriesInfo) : Marker
