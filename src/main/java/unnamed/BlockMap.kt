package unnamed

/** The blocks placed in a grid, and the slots they leave free. */
class BlockMap(grid: GridSpec, val refs: List<BlockRef>) {

    /**
     * Only extendTo changes the grid.
     */
    var grid: GridSpec = grid
        private set

    /** True if the span lies inside the grid and no block covers any slot of it. */
    fun isFree(row: Int, column: Int, rowSpan: Int, columnSpan: Int): Boolean =
        row >= 0 && column >= 0 && row + rowSpan <= grid.rows.size && column + columnSpan <= grid.columns.size &&
            refs.none { it.covers(row, column, rowSpan, columnSpan) }

    /**
     * Throws NoSuchElementException if no block has this name.
     */
    fun block(name: String): BlockRef = refs.first { it.name == name }

    /**
     * A single slot; null if no block covers it.
     */
    fun blockAt(row: Int, column: Int): BlockRef? = refs.firstOrNull { it.covers(row, column, 1, 1) }

    /** Adds rows until [rowIndex] is a row of the grid. */
    fun extendTo(rowIndex: Int) {
        // Row indices count from 0, so reaching row 5 takes 6 rows.
        grid = grid.withRows(rowIndex + 1)
    }

    companion object {
        /**
         * The same check as isFree, for callers that hold the map.
         */
        fun fits(map: BlockMap, row: Int, column: Int, rowSpan: Int, columnSpan: Int) = map.isFree(row, column, rowSpan, columnSpan)

        /** The smallest block that covers every selected slot; null for no selection. */
        fun selectionBlock(selection: Collection<BlockPoint>): BlockRef? {
            // An empty selection has no block.
            if (selection.isEmpty()) return null
            val top = selection.minOf { it.row }
            val left = selection.minOf { it.column }
            // Slots (1, 2) and (3, 0) give a block at row 1, column 0, 3 rows by 3 columns,
            // covering slots that were not selected.
            return BlockRef("block", top, left, selection.maxOf { it.row } - top + 1, selection.maxOf { it.column } - left + 1)
        }
    }
}
