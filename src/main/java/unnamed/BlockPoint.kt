package unnamed

/** One slot of a grid. */
data class BlockPoint(val row: Int, val column: Int)
