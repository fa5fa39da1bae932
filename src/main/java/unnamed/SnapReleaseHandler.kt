/*
 * Ends a title-bar drag by turning off root caching. With snapping on, it snaps the window to the
 * screen edge under the cursor; with snapping off, it unsnaps the window when it is released near
 * the top. The hint window is created on first use, owned by the stage and stored on the owner for
 * later drags. A finally block hides the hint and clears always-on-top on every exit, including
 * the early return when no drag is active.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.CacheHint
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Screen

internal class SnapReleaseHandler(private val owner: CustomTitleBar) : EventHandler<Event> {
    override fun handle(event: Event) {
        onMouseReleased(event as MouseEvent)
    }
                fun onMouseReleased(event: MouseEvent) {
                    // This runs before the drag check, so caching is reset even when the release
                    // ends no drag.
                    getStage(owner).scene.root.isCache = false
                    getStage(owner).scene.root.cacheHint = CacheHint.DEFAULT
                    try {
                        if (!isDragActive(owner)) return
                        if (owner.isSnapEnabled() && event.button == MouseButton.PRIMARY && event.screenX != getDragOffset(owner)) {
                            val screens = Screen.getScreensForRectangle(event.screenX, event.screenY, 1.0, 1.0)
                            if (screens.isNotEmpty()) {
                                val visual = screens[0].visualBounds
                                val edge = findEdgeOf(owner, event.screenX, event.screenY, visual)
                                if (edge != null && edge !in owner.getEdges()) {
                                    val hint = getSnapWindow(owner) ?: SnapHint().also { h ->
                                        h.getWindow().initOwner(getStage(owner))
                                        setSnapWindow(owner, h)
                                    }
                                    // Restore bounds are saved only on the first side snap, so
                                    // moving between edges keeps the geometry from before that
                                    // snap; top and bottom snaps leave them unchanged.
                                    if (!owner.isSnapped() && edge != SnapEdge.TOP && edge != SnapEdge.BOTTOM) {
                                        setRestoreX(owner, getStage(owner).x)
                                        setRestoreY(owner, getStage(owner).y)
                                        setRestoreWidth(owner, getStage(owner).width)
                                        setRestoreHeight(owner, getStage(owner).height)
                                    }
                                    snapToEdgeOf(owner, hint, edge, visual)
                                    onSnapEdgeOf(owner, edge, hint, screens[0])
                                }
                            }
                        } else if (!owner.isSnapEnabled()) {
                            val screen = getStage(owner).getScreenForStage()
                            val visual = screen.visualBounds
                            val tolerance = 100.0
                            // The band runs from 100 pixels above the usable top down to it: with
                            // minY 0, a y of -40 counts and a y of 10 does not.
                            val inTopBandByY = getStage(owner).y in (visual.minY - tolerance)..(visual.minY)
                            val horizontallyOverlaps = getStage(owner).x + getStage(owner).width > visual.minX && getStage(owner).x < visual.maxX
                            if (inTopBandByY && horizontallyOverlaps) {
                                unsnapFor(owner)
                            }
                        }
                    } finally {
                        getSnapWindow(owner)?.hide()
                        getStage(owner).isAlwaysOnTop = false
                    }
                }
}
