package unnamed

/** Eine Datenquelle mit einem zugehoerigen Merker. */
class NodeFlag(val node : DataSource, val flag : Boolean)
