package unnamed

import javafx.geometry.Dimension2D
import javafx.geometry.Point2D
import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import kotlin.math.max
import kotlin.math.min

/** Screen geometry for dragging and restoring the borderless window. */
object SnapPoints {
    /** How near (in pixels) a corner of a screen pulls the cursor onto it. */
    private const val PULL = 8.0
    /**
     * The smallest restored width and height, in pixels.
     */
    private const val MIN_SIZE = 100.0

    /** The visual bounds of every screen. */
    fun compute(): List<Rectangle2D> = Screen.getScreens().map { it.visualBounds }

    /**
     * The stage's y for the cursor at ([screenX], [screenY]) pressed [dragStartY] below the stage's
     * top. The top is kept on the screen under the cursor, so the title bar stays reachable.
     */
    fun nudgeY(screenX: Double, screenY: Double, dragStartY: Double, screenBounds: List<Rectangle2D>): Double {
        val y = screenY - dragStartY
        // A cursor that is on no screen leaves y unclamped.
        val screen = screenBounds.firstOrNull { it.contains(screenX, screenY) } ?: return y
        // Only the top is clamped. With the cursor at y 5, pressed 20 below the top, on a screen
        // starting at 0, the stage's y is 0, not -15.
        return max(y, screen.minY)
    }

    /** The screen corner within a few pixels of the cursor, where the cursor is pulled; null when none is. */
    fun nearestSnapPoint(screenX: Double, screenY: Double, screenBounds: List<Rectangle2D>): Point2D? {
        val cursor = Point2D(screenX, screenY)
        // Corners sit at maxX - 1 and maxY - 1, the last pixels inside. Distances under 0.5 mean
        // the cursor is already on the corner, so there is no pull.
        return screenBounds.flatMap {
            listOf(Point2D(it.minX, it.minY), Point2D(it.maxX - 1, it.minY), Point2D(it.minX, it.maxY - 1), Point2D(it.maxX - 1, it.maxY - 1))
        }.filter { it.distance(cursor) in 0.5..PULL }.minByOrNull { it.distance(cursor) }
    }

    /** Whether a restore size was saved. */
    fun isSizeSet(w: Double, h: Double): Boolean = w > 0 && h > 0

    /** The saved size kept between 100 and the [visual] size; without one, three quarters of [visual]. */
    fun clampSize(w: Double, h: Double, visual: Rectangle2D): Dimension2D =
        if (isSizeSet(w, h)) {
            // A saved 50 x 2000 on a 1920 x 1040 visual area gives 100 x 1040.
            Dimension2D(min(max(w, MIN_SIZE), visual.width), min(max(h, MIN_SIZE), visual.height))
        } else {
            // A 1920 x 1040 visual area gives 1440 x 780.
            Dimension2D(visual.width * 0.75, visual.height * 0.75)
        }
}
