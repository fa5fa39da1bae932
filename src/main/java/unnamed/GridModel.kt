package unnamed

/** A place in a container's grid: its top-left slot and how many rows and columns it spans. */
data class GridSlot(val row: Int, val column: Int, val rowSpan: Int = 1, val columnSpan: Int = 1)

/** One slot of a grid. */
data class BlockPoint(val row: Int, val column: Int)

/** A block of a grid: the node it shows, by name, and the slots it covers. */
data class BlockRef(val name: String, val row: Int, val column: Int, val rowSpan: Int = 1, val columnSpan: Int = 1) {
    val id: String get() = name

    val colSpan: Int get() = columnSpan

    /** True if this block shares a slot with the span at [r], [c] of [rs] rows and [cs] columns. */
    fun covers(r: Int, c: Int, rs: Int, cs: Int): Boolean =
        r < row + rowSpan && row < r + rs && c < column + columnSpan && column < c + cs
}

/** The relative sizes of a grid's rows and columns; each takes its share of the grid's space. */
data class GridSpec(val rows: List<Double>, val columns: List<Double>) {

    /** This grid with rows of size 1 added until it has [count] rows. */
    fun withRows(count: Int): GridSpec = GridSpec(rows + List(maxOf(0, count - rows.size)) { 1.0 }, columns)

    companion object {
        fun sized(rows: Int, columns: Int) = GridSpec(List(rows) { 1.0 }, List(columns) { 1.0 })
    }
}

/** What a container stores of its grid: the grid and its blocks. Only [BlockLocator] reads and writes it. */
data class BlockTable(val spec: GridSpec, val refs: List<BlockRef>)

/** A grid and its blocks at one moment, compared with a later one to find what changed. */
data class Layout(val spec: GridSpec, val cells: List<BlockRef>)

/** What a grid keeps over a rebuild: its selection and its empty tiles. */
data class CellSnapshot(val containerId: String, val selectedId: String?, val missing: List<BlockRef>)

/** The blocks placed in a grid, and the slots they leave free. */
class BlockMap(grid: GridSpec, val refs: List<BlockRef>) {

    var grid: GridSpec = grid
        private set

    /** True if the span lies inside the grid and no block covers any slot of it. */
    fun isFree(row: Int, column: Int, rowSpan: Int, columnSpan: Int): Boolean =
        row >= 0 && column >= 0 && row + rowSpan <= grid.rows.size && column + columnSpan <= grid.columns.size &&
            refs.none { it.covers(row, column, rowSpan, columnSpan) }

    fun block(name: String): BlockRef = refs.first { it.name == name }

    fun blockAt(row: Int, column: Int): BlockRef? = refs.firstOrNull { it.covers(row, column, 1, 1) }

    /** Adds rows until [rowIndex] is a row of the grid. */
    fun extendTo(rowIndex: Int) {
        grid = grid.withRows(rowIndex + 1)
    }

    companion object {
        fun fits(map: BlockMap, row: Int, column: Int, rowSpan: Int, columnSpan: Int) = map.isFree(row, column, rowSpan, columnSpan)

        /** The smallest block that covers every selected slot; null for no selection. */
        fun selectionBlock(selection: Collection<BlockPoint>): BlockRef? {
            if (selection.isEmpty()) return null
            val top = selection.minOf { it.row }
            val left = selection.minOf { it.column }
            return BlockRef("block", top, left, selection.maxOf { it.row } - top + 1, selection.maxOf { it.column } - left + 1)
        }
    }
}
