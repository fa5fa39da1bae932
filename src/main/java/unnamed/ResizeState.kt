package unnamed

import javafx.scene.Scene
import javafx.stage.Stage

/**
 * The edges of the window grabbed by the last press on its border (a corner is two edges), with
 * the cursor's screen point and the stage's size at that press. It is idle when no edge is held.
 */
internal class ResizeState {
    private var edges = 0
    private var screenX = 0.0
    private var screenY = 0.0
    private var width = 0.0
    private var height = 0.0

    /** Records a press; [edges] is 0 when the press is off the border. */
    fun start(edges: Int, screenX: Double, screenY: Double, width: Double, height: Double) {
        this.edges = edges
        this.screenX = screenX
        this.screenY = screenY
        this.width = width
        this.height = height
    }

    fun isIdle() = edges == 0
    fun isResizing() = !isIdle()
    fun isLeft() = edges and LEFT != 0
    fun isRight() = edges and RIGHT != 0
    fun isTop() = edges and TOP != 0
    fun isBottom() = edges and BOTTOM != 0
    fun startScreenX() = screenX
    fun startScreenY() = screenY
    fun startWidth() = width
    fun startHeight() = height

    companion object {
        /**
         * Bit flags; a corner is the or of two edges. Example: TOP or LEFT is 5.
         */
        const val LEFT = 1
        const val RIGHT = 2
        const val TOP = 4
        const val BOTTOM = 8
        /** The width of the border that resizes the window. */
        private const val BORDER = 5.0

        /**
         * The edges under the scene point ([x], [y]), as bits; 0 off the border, and always 0 while
         * the stage is not resizable, maximized (also by filling its screen) or full screen.
         */
        fun edgesAt(scene: Scene, x: Double, y: Double): Int {
            val stage = scene.window as? Stage ?: return 0
            // A window that cannot be resized or already fills its screen offers no border to
            // drag.
            if (!stage.isResizable || stage.isMaximized || stage.isFullScreen || stage.isStageFillingScreen()) return 0
            // Points within BORDER of a side count as that side, and left wins when the scene is
            // narrower than two borders. Example: width 800, x 796 gives RIGHT.
            val horizontal = if (x < BORDER) LEFT else if (x >= scene.width - BORDER) RIGHT else 0
            val vertical = if (y < BORDER) TOP else if (y >= scene.height - BORDER) BOTTOM else 0
            // Each axis gives at most one bit, so LEFT with RIGHT, or TOP with BOTTOM, never
            // occurs.
            return horizontal or vertical
        }
    }
}
