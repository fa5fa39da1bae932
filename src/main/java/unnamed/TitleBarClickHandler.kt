/*
 * Handles double clicks on the title bar when the bar is maximizable and not on the full-screen
 * path: a snapped window goes back to its saved geometry on its current screen, and any other
 * window toggles maximize.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class TitleBarClickHandler(private val titleBar: CustomTitleBar) : EventHandler<MouseEvent> {
    override fun handle(e: MouseEvent) {
        if (!titleBar.useFullScreen && e.clickCount == 2 && titleBar.isMaximizable()) {
            if (titleBar.isSnapped()) {
                titleBar.unsnapToRestoreSize()
                val visual = getScreenForStage(titleBar.stage).visualBounds
                // Replaces the size just set by unsnapToRestoreSize with the saved size held
                // between 100 and the visual size, then clamps the saved position so the window
                // stays on screen.
                titleBar.stage.width = titleBar.restoreWidth.coerceIn(100.0, visual.width)
                titleBar.stage.height = titleBar.restoreHeight.coerceIn(100.0, visual.height)
                titleBar.stage.x = titleBar.restoreX.coerceIn(visual.minX, (visual.maxX - titleBar.stage.width).coerceAtLeast(visual.minX))
                titleBar.stage.y = titleBar.restoreY.coerceIn(visual.minY, (visual.maxY - titleBar.stage.height).coerceAtLeast(visual.minY))
            } else {
                titleBar.toggleMaximize()
            }
        }
    }
}
