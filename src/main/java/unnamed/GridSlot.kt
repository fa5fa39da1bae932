package unnamed

/** A place in a container's grid: its top-left slot and how many rows and columns it spans. */
data class GridSlot(val row: Int, val column: Int, val rowSpan: Int = 1, val columnSpan: Int = 1)
