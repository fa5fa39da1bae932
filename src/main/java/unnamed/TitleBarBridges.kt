package unnamed

import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import javafx.stage.Stage

// The title bar's state as the snap handlers reach it.
internal fun getStage(o: CustomTitleBar) = o.stage
/**
 * True only after a primary-button press.
 */
internal fun isPressed(o: CustomTitleBar) = o.pressed
internal fun setDragged(o: CustomTitleBar, v: Boolean) { o.dragged = v }
internal fun isDragActive(o: CustomTitleBar) = o.dragged
internal fun getDragStartX(o: CustomTitleBar) = o.dragStartX
internal fun getDragStartY(o: CustomTitleBar) = o.dragStartY
/**
 * The screen x of the press, not changed by the scaling in [toggleMaximizeFor].
 */
internal fun getDragOffset(o: CustomTitleBar) = o.dragOffset
internal fun getMaximizeButton(o: CustomTitleBar) = o.maximizeButton
internal fun isMaximized(o: CustomTitleBar) = o.isMaximized()
internal fun unsnapFor(o: CustomTitleBar) = o.unsnapToRestoreSize()
internal fun setPendingPosition(o: CustomTitleBar, x: Double, y: Double) = o.schedulePosition(x, y)
internal fun getSnapWindow(o: CustomTitleBar) = o.snapWindow
internal fun setSnapWindow(o: CustomTitleBar, h: SnapHint?) { o.snapWindow = h }
internal fun findEdgeOf(o: CustomTitleBar, x: Double, y: Double, b: Rectangle2D) = o.findEdge(x, y, b)
internal fun snapToEdgeOf(o: CustomTitleBar, h: SnapHint, e: SnapEdge, b: Rectangle2D) = o.snapToEdge(h, e, b)
internal fun onSnapEdgeOf(o: CustomTitleBar, e: SnapEdge, h: SnapHint, s: Screen) = o.onSnapEdge(e, h, s)
internal fun setRestoreX(o: CustomTitleBar, v: Double) { o.restoreX = v }
internal fun setRestoreY(o: CustomTitleBar, v: Double) { o.restoreY = v }
internal fun setRestoreWidth(o: CustomTitleBar, v: Double) { o.restoreWidth = v }
internal fun setRestoreHeight(o: CustomTitleBar, v: Double) { o.restoreHeight = v }

/**
 * A drag restores a snapped window to its saved size, and otherwise un-maximizes it. The press
 * point keeps its share of the stage's width, so the smaller window stays under the cursor.
 */
internal fun toggleMaximizeFor(o: CustomTitleBar) {
    // The width before the change, used to scale the press offset.
    val width = o.stage.width
    // A snapped window returns to its saved size. Only a window that is not snapped toggles
    // maximize.
    if (o.isSnapped()) o.unsnapToRestoreSize() else o.toggleMaximize()
    // A press 600 into a 1200-wide window that shrinks to 800 gives an offset of 400, still
    // halfway across.
    o.dragStartX *= o.stage.width / width
}

// The Stage extensions of WindowSnap.kt as the title bar calls them.
internal fun getScreenForStage(stage: Stage) = stage.getScreenForStage()
internal fun isStageFillingScreen(stage: Stage) = stage.isStageFillingScreen()
internal fun ensureStageVisible(stage: Stage) = stage.ensureStageVisible()
internal fun snapStageToScreen(stage: Stage) = stage.snapStageToScreen()
