package unnamed

/**
 * Moves positions between a container's block table and its nodes' row, column and spans; no
 * other code reads or writes [ContainerItem.blockTable]. A container without a table has a grid of
 * 4 columns by 3 rows, grown to hold its children, and a block per child at the child's place.
 */
object BlockLocator {
    /**
     * The grid a container starts with, and the least it has without a table.
     */
    private const val ROWS = 3
    private const val COLUMNS = 4

    /**
     * Grown to hold the children: a child at row 3 with rowSpan 2 and one at column 1 with
     * columnSpan 1 give 5 rows by 4 columns. With no children the grid is 3 by 4.
     */
    fun specOf(container: ContainerItem): GridSpec = container.blockTable?.spec ?: GridSpec.sized(
        maxOf(ROWS, container.children.maxOfOrNull { it.row + it.rowSpan } ?: 0),
        maxOf(COLUMNS, container.children.maxOfOrNull { it.column + it.columnSpan } ?: 0),
    )

    /** The container's blocks in [spec]; a block that would overlap an earlier one or leave the grid is left out. */
    fun cellsOf(container: ContainerItem, spec: GridSpec): List<BlockRef> {
        val cells = mutableListOf<BlockRef>()
        // Blocks are checked in order, so when two overlap the earlier one wins.
        for (ref in container.blockTable?.refs ?: container.children.map(::refOf)) {
            // The map holds only the blocks kept so far, so a dropped block never blocks a later
            // one.
            if (BlockMap(spec, cells).isFree(ref.row, ref.column, ref.rowSpan, ref.columnSpan)) cells += ref
        }
        return cells
    }

    fun blockMapOf(container: ContainerItem): BlockMap = specOf(container).let { BlockMap(it, cellsOf(container, it)) }

    /** Stores the grid and its blocks, and gives each node the place of its block. */
    fun saveCells(container: ContainerItem, spec: GridSpec, cells: List<BlockRef>) {
        record(container, spec, cells)
        place(container, cells)
    }

    /** Stores the grid and its blocks as the container's table; a changed table marks the dashboard changed. */
    fun record(container: ContainerItem, spec: GridSpec, refs: List<BlockRef>) {
        // The refs are copied, so later changes to the caller's list do not reach the table.
        // Tables compare by content, so storing an equal table marks nothing.
        val table = BlockTable(spec, refs.toList())
        if (table != container.blockTable) {
            container.blockTable = table
            container.dashboard.touch()
        }
    }

    fun layoutOf(spec: GridSpec, cells: List<BlockRef>) = Layout(spec, cells.toList())

    /** Stores [new] and moves only the nodes whose blocks are not in [old] as they are. */
    fun applyLayoutChange(container: ContainerItem, old: Layout, new: Layout) {
        record(container, new.spec, new.cells)
        // Blocks equal to one in the old layout are skipped; only moved or resized blocks reach
        // their nodes.
        place(container, new.cells - old.cells.toSet())
    }

    /** The first free slot, row by row. */
    fun firstFree(map: BlockMap): BlockPoint? = map.grid.rows.indices.asSequence()
        .flatMap { row -> map.grid.columns.indices.map { column -> BlockPoint(row, column) } }
        .firstOrNull { map.isFree(it.row, it.column, 1, 1) }

    /** The first slot of the first row that is free all along. */
    fun pointOf(map: BlockMap): BlockPoint? = map.grid.rows.indices
        .firstOrNull { map.isFree(it, 0, 1, map.grid.columns.size) }?.let { BlockPoint(it, 0) }

    /** Gives a new container an empty table of the default grid. */
    fun register(container: ContainerItem) {
        // Replaces any table the container had.
        container.blockTable = BlockTable(GridSpec.sized(ROWS, COLUMNS), emptyList())
    }

    /**
     * A node's block takes its name, so blocks and nodes match by name.
     */
    private fun refOf(node: ChartModel) = BlockRef(node.name, node.row, node.column, node.rowSpan, node.columnSpan)

    private fun place(container: ContainerItem, cells: Collection<BlockRef>) {
        for (cell in cells) {
            // A block whose node is gone is skipped.
            val node = container.children.find { it.id == cell.id } ?: continue
            // A node already at its block's place is left alone and does not mark the dashboard
            // changed.
            if (refOf(node) == cell) continue
            node.row = cell.row
            node.column = cell.column
            node.rowSpan = cell.rowSpan
            node.columnSpan = cell.columnSpan
            // Marked once per moved node.
            node.dashboard.touch()
        }
    }
}
