package unnamed

/** The relative sizes of a grid's rows and columns; each takes its share of the grid's space. */
data class GridSpec(val rows: List<Double>, val columns: List<Double>) {

    /** This grid with rows of size 1 added until it has [count] rows. */
    fun withRows(count: Int): GridSpec = GridSpec(rows + List(maxOf(0, count - rows.size)) { 1.0 }, columns)

    companion object {
        // sized(2, 3) gives rows [1.0, 1.0] and columns [1.0, 1.0, 1.0]. withRows never removes
        // rows: maxOf keeps the number added at zero or more.
        fun sized(rows: Int, columns: Int) = GridSpec(List(rows) { 1.0 }, List(columns) { 1.0 })
    }
}
