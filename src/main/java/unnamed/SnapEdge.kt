package unnamed

/** The zone of the screen under the cursor that a dragged window snaps to. */
enum class SnapEdge { TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
