package unnamed

/** Marker referring to a data source. */
class ConditionRef(val condition: DataSource) : Marker
