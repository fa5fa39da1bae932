package unnamed

/** What a container stores of its grid: the grid and its blocks. Only [BlockLocator] reads and writes it. */
data class BlockTable(val spec: GridSpec, val refs: List<BlockRef>)
