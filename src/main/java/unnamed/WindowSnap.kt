package unnamed

import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.geometry.Rectangle2D
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.stage.Popup
import javafx.stage.Screen
import javafx.stage.Stage
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Computes the Screen that the stage most overlaps. Falls back to primary.
 */
fun Stage.getScreenForStage(): Screen {
    val stageRect = Rectangle2D(x, y, width, height)
    var best: Screen? = null
    var bestArea = 0.0
    for (screen in Screen.getScreens()) {
        val b = screen.bounds
        // Overlap on one axis is clamped at 0, so disjoint rectangles give area 0. Example: a
        // stage from x 100 to 900 on a screen from 0 to 1920 overlaps by 800.
        val overlapX = max(0.0, min(stageRect.maxX, b.maxX) - max(stageRect.minX, b.minX))
        val overlapY = max(0.0, min(stageRect.maxY, b.maxY) - max(stageRect.minY, b.minY))
        val area = overlapX * overlapY
        // Checking best for null picks the first screen even at zero overlap, so an off-screen
        // stage yields the first listed screen, not the primary.
        if (best == null || area > bestArea) {
            best = screen
            bestArea = area
        }
    }
    // best is null only when the screen list is empty.
    return best ?: Screen.getPrimary()
}

/**
 * Returns true if the stage currently occupies the visual bounds of its current screen,
 * within a small pixel tolerance.
 */
fun Stage.isStageFillingScreen(): Boolean {
    // The screen is chosen by its full bounds, but the stage is compared with that screen's visual
    // bounds.
    val screen = getScreenForStage()
    val visual = screen.visualBounds
    // Each edge must lie within half a pixel of the visual bounds.
    return abs(x - visual.minX) < 0.5 &&
        abs(y - visual.minY) < 0.5 &&
        abs(x + width - visual.maxX) < 0.5 &&
        abs(y + height - visual.maxY) < 0.5
}

/**
 * Centers the stage on the primary screen when it overlaps no screen at all.
 */
fun Stage.ensureStageVisible() {
    val area = Rectangle2D(x, y, width, height)
    // Visual bounds are used here, so a stage lying only under areas outside them, such as a
    // taskbar, counts as not visible.
    val anyOverlap = Screen.getScreens().any { s ->
        val b = s.visualBounds
        val overlapX = max(0.0, min(area.maxX, b.maxX) - max(area.minX, b.minX))
        val overlapY = max(0.0, min(area.maxY, b.maxY) - max(area.minY, b.minY))
        overlapX * overlapY > 0.0
    }
    if (!anyOverlap) {
        val primary = Screen.getPrimary().visualBounds
        // The size is capped to the primary screen before centering, so the stage fits on it.
        val w = width.coerceAtMost(primary.width)
        val h = height.coerceAtMost(primary.height)
        // Example: a 1920-wide primary screen starting at 0 and a stage 800 wide give x 560.
        x = primary.minX + (primary.width - w) / 2.0
        y = primary.minY + (primary.height - h) / 2.0
        width = w
        height = h
    }
}

/**
 * Clamps the given rectangle [bounds] so it is fully contained within [containerBounds].
 * Also ensures width/height do not exceed the container.
 */
fun clampRectangleTo(bounds: Rectangle2D, containerBounds: Rectangle2D): Rectangle2D {
    val w = bounds.width.coerceAtMost(containerBounds.width)
    val h = bounds.height.coerceAtMost(containerBounds.height)
    // Width is capped first, so maxX minus w is never below minX and coerceIn gets a valid range.
    // Example: bounds x 1800 width 400 in a 0..1920 container give x 1520.
    val x = bounds.minX.coerceIn(containerBounds.minX, containerBounds.maxX - w)
    // Height is capped first for the same reason as width.
    val y = bounds.minY.coerceIn(containerBounds.minY, containerBounds.maxY - h)
    return Rectangle2D(x, y, w, h)
}

/**
 * Ensures a normal (not maximized, full-screen or iconified) stage is fully visible within
 * the screen it mostly overlaps, or within the primary screen if it overlaps none.
 * The stage is moved and resized if needed.
 */
fun Stage.snapStageToScreen() {
    // Maximized, full-screen and iconified stages are left as they are.
    if (isMaximized || isFullScreen || isIconified) return
    val current = Rectangle2D(x, y, width, height)
    // maxByOrNull keeps the first screen with the largest overlap. takeIf rejects an overlap of 0,
    // so a stage that is fully off screen goes to the primary screen, unlike getScreenForStage.
    val screen = Screen.getScreens().maxByOrNull { s ->
        val b = s.visualBounds
        val overlapX = max(0.0, min(current.maxX, b.maxX) - max(current.minX, b.minX))
        val overlapY = max(0.0, min(current.maxY, b.maxY) - max(current.minY, b.minY))
        overlapX * overlapY
    }?.takeIf { s ->
        val b = s.visualBounds
        max(0.0, min(current.maxX, b.maxX) - max(current.minX, b.minX)) *
            max(0.0, min(current.maxY, b.maxY) - max(current.minY, b.minY)) > 0.0
    } ?: Screen.getPrimary()

    val clamped = clampRectangleTo(current, screen.visualBounds)
    // Stage bounds are set only when clamping changed them, avoiding needless resize events.
    if (clamped != current) {
        x = clamped.minX
        y = clamped.minY
        width = clamped.width
        height = clamped.height
    }
}

/**
 * Installs mouse filters that resize the stage from its edges, with a popup
 * showing the current size while dragging.
 */
fun Scene.attachResizeOverlay(minStageWidth: Double = 200.0, minStageHeight: Double = 150.0) {
    // One state object is shared by all the handlers below, so a drag started on press is seen by
    // the drag, release and click handlers.
    val state = ResizeState()

    // Shared between the release and click handlers
    val startY = SimpleDoubleProperty()
    val startHeight = SimpleDoubleProperty()
    val moved = SimpleBooleanProperty()

    // Lightweight popup to show size while dragging
    val sizePopup = Popup().apply {
        scene.root.styleClass.add("root")
        val sizeLabel = Label().apply {
            style = "-fx-background-color: rgba(0,0,0,0.7); -fx-text-fill: white; -fx-padding: 4 8 4 8; -fx-background-radius: 6;"
        }
        content.add(sizeLabel)
    }

    // Event filters run in the capturing phase, so these handlers see border presses before the
    // content's own handlers do.
    addEventFilter(MouseEvent.MOUSE_PRESSED, ResizeStartHandler(state, this))
    addEventFilter(MouseEvent.MOUSE_MOVED, ResizeCursorHandler(this))
    // The popup's only content is the size label added above.
    addEventFilter(MouseEvent.MOUSE_DRAGGED, ResizeDragHandler(state, this, minStageWidth, minStageHeight, (sizePopup.content.first() as Label), sizePopup))
    addEventFilter(MouseEvent.MOUSE_RELEASED, ResizeReleaseHandler(sizePopup, state, this, startY, startHeight, moved))
    addEventFilter(MouseEvent.MOUSE_CLICKED, ResizeClickHandler(state, this, moved, startHeight, startY))
}
