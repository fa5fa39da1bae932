package unnamed

/** A grid and its blocks at one moment, compared with a later one to find what changed. */
data class Layout(val spec: GridSpec, val cells: List<BlockRef>)
