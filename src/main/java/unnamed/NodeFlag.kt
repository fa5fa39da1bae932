package unnamed

/** Eine Datenquelle mit einem zugehoerigen Merker. */
class NodeFlag(val source : DataSource, val blocksChildren : Boolean)
