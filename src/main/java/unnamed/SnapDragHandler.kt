/*
 * Moves a custom title bar's window during a drag and shows a snap hint when the cursor reaches a
 * screen edge. A maximized or snapped window is first taken out of that state. The next position
 * is then derived from the drag start and stored as pending rather than applied here. While
 * snapping is enabled, the hint and the always-on-top flag are toggled together, and every handled
 * drag marks the owner as dragged.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.scene.robot.Robot
import javafx.stage.Screen
import kotlin.math.abs

internal class SnapDragHandler(private val owner: CustomTitleBar) : EventHandler<Event> {
    override fun handle(event: Event) {
        onMouseDrag(event as MouseEvent)
    }
                fun onMouseDrag(event: MouseEvent) {
                    if (!isPressed(owner)) return
                    if (isMaximized(owner) || owner.isSnapped()) {
                        toggleMaximizeFor(owner)
                        if (!isMaximized(owner)) {
                            // The maximize glyph is put back only when the toggle really left the
                            // window unmaximized.
                            getMaximizeButton(owner).setGraphic(IconRegistry.maximizeGlyph().toNode())
                        }
                    }
                    val screenBounds = SnapPoints.compute()
                    val nextX = event.screenX - getDragStartX(owner)
                    val nextY = SnapPoints.nudgeY(event.screenX, event.screenY, getDragStartY(owner), screenBounds)
                    if (owner.isDraggable()) {
                        // Pull the cursor onto the nearest snap point
                        val snap = SnapPoints.nearestSnapPoint(event.screenX, event.screenY, screenBounds)
                        if (snap != null) {
                            // Any exception from creating or using the robot is ignored, so the
                            // drag continues without the pull.
                            try { Robot().mouseMove(snap) } catch (_: Exception) {}
                        }
                    }
                    // Changes of 2 pixels or less on both axes are dropped, so small jitter does
                    // not queue a new position.
                    if (abs(getStage(owner).x - nextX) > 2.0 || abs(getStage(owner).y - nextY) > 2.0) {
                        setPendingPosition(owner, nextX, nextY)
                    }
                    if (owner.isSnapEnabled()) {
                        val screens = Screen.getScreensForRectangle(event.screenX, event.screenY, 1.0, 1.0)
                        if (screens.isNotEmpty()) {
                            val visual = screens[0].visualBounds
                            val edge = findEdgeOf(owner, event.screenX, event.screenY, visual)
                            val hint = getSnapWindow(owner)
                            if (hint != null && edge != null && !owner.getEdges().contains(edge)) {
                                snapToEdgeOf(owner, hint, edge, visual)
                                hint.show()
                                getStage(owner).isAlwaysOnTop = true
                            } else {
                                hint?.hide()
                                getStage(owner).isAlwaysOnTop = false
                            }
                        }
                    }
                    setDragged(owner, true)
                }
}
