package unnamed

/** A position in a diagram. */
data class DiagramPoint(val x: Double, val y: Double)
