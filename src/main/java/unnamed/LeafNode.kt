package unnamed

/** The ancestor source [node] that holds the column failed to run. */
class LeafNode(val node: DataSource) : Marker
