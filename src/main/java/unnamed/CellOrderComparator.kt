package unnamed

/** Orders grids deepest first, so a nested grid wins over the grid it sits in. */
class CellOrderComparator : Comparator<DashboardGrid> {
    /**
     * Depth 2 sorts before depth 1, the reverse of natural order.
     */
    override fun compare(a: DashboardGrid, b: DashboardGrid): Int = b.depth.compareTo(a.depth)
}
