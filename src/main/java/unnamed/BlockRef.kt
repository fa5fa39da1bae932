package unnamed

/** A block of a grid: the node it shows, by name, and the slots it covers. */
data class BlockRef(val name: String, val row: Int, val column: Int, val rowSpan: Int = 1, val columnSpan: Int = 1) {
    /**
     * The id is the name; nodes and blocks match by it.
     */
    val id: String get() = name

    /**
     * Spans are half-open: a block at row 2 with rowSpan 2 covers rows 2 and 3, so a span starting
     * at row 4 does not touch it.
     */
    val colSpan: Int get() = columnSpan

    /** True if this block shares a slot with the span at [r], [c] of [rs] rows and [cs] columns. */
    fun covers(r: Int, c: Int, rs: Int, cs: Int): Boolean =
        r < row + rowSpan && row < r + rs && c < column + columnSpan && column < c + cs
}
