package unnamed

/** How a pane arranges its content. */
enum class PaneLayout(val label: String) {
    /**
     * The only layout; label is the name shown for it.
     */
    GRID("grid");

    companion object {
        val all: List<PaneLayout> = entries
    }
}
