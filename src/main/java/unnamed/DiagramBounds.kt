package unnamed

import com.wisecoders.dbschema.diagram.model.Drawing

/**
 * Converts diagram positions between absolute coordinates and coordinates relative to the
 * top-left corner of the drawing's elements.
 */
internal object DiagramBounds {

    /**
     * The smallest x and the smallest y over the positions of the drawing's depicts, callouts
     * and shapes that are not marked for deletion; (0, 0) when there are none.
     */
    fun minPosition(drawing: Drawing): DiagramPoint {
        val tables = drawing.depicts.filter { !it.isMarkedForDeletion }.map { it.position }
        val callouts = drawing.callouts.filter { !it.isMarkedForDeletion }.map { it.position }
        val shapes = drawing.shapes.filter { !it.isMarkedForDeletion }.map { it.frame.position }
        val positions = tables + callouts + shapes
        // With no live elements the origin is (0, 0), so both conversions return the point
        // unchanged.
        if (positions.isEmpty()) return DiagramPoint(0.0, 0.0)
        // The two minima may come from different elements, e.g. a table at (40, 200) and a shape
        // at (120, 15) give (40, 15).
        return DiagramPoint(positions.minOf { it.x }, positions.minOf { it.y })
    }

    /**
     * An absolute diagram position, rewritten relative to [minPosition].
     */
    fun toRelative(drawing: Drawing, point: DiagramPoint): DiagramPoint {
        // The origin is recomputed on every call, so a relative point only maps back to the same
        // absolute point while the drawing's elements stay where they were.
        val origin = minPosition(drawing)
        return DiagramPoint(point.x - origin.x, point.y - origin.y)
    }

    /**
     * A position relative to [minPosition], rewritten back to absolute diagram coordinates.
     */
    fun toAbsolute(drawing: Drawing, point: DiagramPoint): DiagramPoint {
        val origin = minPosition(drawing)
        return DiagramPoint(point.x + origin.x, point.y + origin.y)
    }
}
