package unnamed

/** What a chart slot holds: the categories (X), the values (Y), or the column that splits series. */
enum class SlotKind(val label: String) {
    X("x"),
    Y("y"),
    SPLIT("split");

    companion object {
        /**
         * Every kind in declaration order: X, Y, SPLIT.
         */
        val all: List<SlotKind> = entries
    }
}
