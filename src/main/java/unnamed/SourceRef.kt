package unnamed

/** Marker referring to a source series. */
class SourceRef(val source: SeriesInfo) : Marker
