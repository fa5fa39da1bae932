package unnamed

/** Marker referring to a label. */
class LabelRef(val label: String) : Marker
