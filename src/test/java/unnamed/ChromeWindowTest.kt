package unnamed

import javafx.collections.ListChangeListener
import javafx.geometry.Point2D
import javafx.geometry.Rectangle2D
import javafx.scene.Cursor
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.input.MouseButton.PRIMARY
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.stage.Popup
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.Window
import javafx.stage.WindowEvent
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** The borderless window as the program builds it: a title bar over the content, and the resize overlay. */
class ChromeWindowTest : FxRobot() {
    private lateinit var stage: Stage
    private lateinit var bar: CustomTitleBar
    /**
     * The bounds are read lazily, after the toolkit has started.
     */
    private val visual by lazy { Screen.getPrimary().visualBounds }

    @BeforeEach
    fun open() {
        // This starts the toolkit before the fixture builds the stage.
        FxToolkit.registerPrimaryStage()
        stage = FxToolkit.setupFixture<Stage> {
            Stage().apply {
                bar = CustomTitleBar(this)
                scene = Scene(BorderPane(Region(), bar, null, null, null), 800.0, 500.0)
                scene.attachResizeOverlay()
                x = 200.0
                y = 150.0
                show()
            }
        }
    }

    @AfterEach
    fun close() {
        // Releasing any button still held keeps a failed drag from leaking into the next test.
        drop()
        FxToolkit.cleanupStages()
    }

    /** Waits until [actual] gives [expected] (the window system answers later), then checks it. */
    private fun sees(expected: Any?, actual: () -> Any?) {
        // A timeout is swallowed, so assertEquals reports the actual value.
        runCatching { WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS) { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** Presses at [from] and jumps to each of [to]: one pointer move each, as the redraw of every step is slow. */
    private fun press(from: Point2D, vararg to: Point2D): FxRobot {
        drag(from, PRIMARY)
        // mouseRobot.move jumps straight to the point, with no steps in between.
        to.forEach { robotContext().mouseRobot.move(it) }
        return this
    }

    /**
     * Points are given relative to the stage's top-left corner.
     */
    private fun at(x: Double, y: Double) = Point2D(stage.x + x, stage.y + y)
    private fun bounds() = Rectangle2D(stage.x, stage.y, stage.width, stage.height)
    private fun half(x: Double) = Rectangle2D(x, visual.minY, visual.width / 2, visual.height)

    @Test
    fun `the title bar maximizes, restores, minimizes and closes the window, and opens the about dialog`() {
        clickOn("#window-maximize")
        sees(visual) { bounds() }
        // A maximized window shows no resize cursor at its edge.
        moveTo(Point2D(visual.maxX - 2, visual.minY + 300))
        sees(Cursor.DEFAULT) { stage.scene.cursor }
        doubleClickOn(at(300.0, 15.0))
        // A double click on the bar restores the bounds held before maximizing.
        sees(Rectangle2D(200.0, 150.0, 800.0, 500.0)) { bounds() }
        doubleClickOn(at(300.0, 15.0))
        sees(visual) { bounds() }
        clickOn("#window-maximize")
        sees(Rectangle2D(200.0, 150.0, 800.0, 500.0)) { bounds() }
        // As a window manager may do with the first dialog of a run: 200 x 200 in the corner.
        val corner = ListChangeListener<Window> { change ->
            while (change.next()) change.addedSubList.forEach { w ->
                w.addEventHandler(WindowEvent.WINDOW_SHOWN) { w.x = 0.0; w.y = 0.0; w.width = 200.0; w.height = 200.0 }
            }
        }
        // The listener is present only around the about click, so only the about window is forced
        // into the corner.
        interact { Window.getWindows().addListener(corner) }
        clickOn("#window-about")
        interact { Window.getWindows().removeListener(corner) }
        val about = listWindows().single { (it as? Stage)?.title == "About Program" }
        // The about window is centered on the main stage, within 1 pixel, despite the forced
        // corner placement.
        sees(true) { about.width > 200 && abs(about.x + about.width / 2 - stage.x - stage.width / 2) <= 1 }
        clickOn("Close")
        clickOn("#window-minimize")
        sees(true) { stage.isIconified }
        // The minimized window has no button to click, so it is restored directly.
        interact { stage.isIconified = false }
        clickOn("#window-close")
        sees(false) { stage.isShowing }
    }

    @Test
    fun `dragging the title bar moves the window, snaps it to the edge it is dropped on, and restores it`() {
        press(at(300.0, 15.0), at(400.0, 95.0)).drop()
        // The stage moves by the pointer's offset: 400 - 300 = 100 and 95 - 15 = 80.
        sees(Rectangle2D(300.0, 230.0, 800.0, 500.0)) { bounds() }
        // Near the left edge the hint previews the left half; the drop snaps the window there.
        press(at(300.0, 15.0), Point2D(visual.minX + 2, visual.minY + 300))
        val hint = bar.snapWindow!!.stage
        sees(true) { hint.isShowing }
        sees(half(visual.minX)) { Rectangle2D(hint.x, hint.y, hint.width, hint.height) }
        drop()
        sees(half(visual.minX)) { bounds() }
        sees(false) { hint.isShowing }
        // Dragged away, it gets its size back.
        press(at(300.0, 15.0), at(500.0, 115.0)).drop()
        sees(800.0 to 500.0) { stage.width to stage.height }
        // Dropped at the top, it fills the screen; the first step of a drag restores it, and
        // the next ones keep it so.
        press(at(300.0, 15.0), Point2D(visual.minX + 400, visual.minY + 3)).drop()
        sees(visual) { bounds() }
        press(at(300.0, 15.0), at(301.0, 15.0))
        sees(800.0 to 500.0) { stage.width to stage.height }
        moveTo(at(300.0, 200.0)).drop()
        sees(800.0 to 500.0) { stage.width to stage.height }
    }

    @Test
    fun `the border shows the resize cursors and resizes the window from its edges and corners`() {
        // Points 2 pixels in from an edge lie in the resize border. The center does not.
        mapOf(at(798.0, 200.0) to Cursor.H_RESIZE, at(400.0, 2.0) to Cursor.V_RESIZE, at(2.0, 2.0) to Cursor.NW_RESIZE,
            at(798.0, 498.0) to Cursor.SE_RESIZE, at(400.0, 200.0) to Cursor.DEFAULT)
            .forEach { (point, cursor) -> moveTo(point); sees(cursor) { stage.scene.cursor } }
        // The right edge follows the cursor, and a popup shows the size meanwhile.
        press(at(799.0, 200.0), at(899.0, 200.0))
        val popup = { Window.getWindows().filterIsInstance<Popup>().firstOrNull { it.isShowing } }
        sees("899 × 500") { (popup()?.content?.get(0) as? Label)?.text }
        drop()
        // The right edge lands at the pointer: x 899 from the stage's left gives width 899.
        sees(Rectangle2D(200.0, 150.0, 899.0, 500.0)) { bounds() }
        sees(null) { popup() }
        press(at(0.0, 0.0), at(-50.0, -40.0)).drop()
        // The top-left corner moves by -50 and -40, so x 150, y 110, width 899 + 50 and height 500
        // + 40.
        sees(Rectangle2D(150.0, 110.0, 949.0, 540.0)) { bounds() }
        // The top edge let go near the top of the screen stretches the window to the screen's height.
        press(at(400.0, 0.0), Point2D(stage.x + 400, visual.minY + 10)).drop()
        sees(Rectangle2D(150.0, visual.minY, 949.0, visual.height)) { bounds() }
        // A window that is not resizable has no resize border.
        interact { stage.isResizable = false }
        // The pointer enters the center first, so moving to the border produces a cursor update.
        moveTo(at(400.0, 200.0)).moveTo(at(2.0, 200.0))
        sees(Cursor.DEFAULT) { stage.scene.cursor }
    }

    @Test
    fun `the snap zones preview their part of the screen, and a window with no saved size restores to three quarters`() {
        // These are fixed bounds, so the zone results do not depend on the real screen.
        val b = Rectangle2D(0.0, 0.0, 1000.0, 800.0)
        val hint = bar.snapWindow!!
        fun zone(px: Double, py: Double) = bar.findEdge(px, py, b)?.let { edge ->
            interact { bar.snapToEdge(hint, edge, b) }
            edge to hint.stage.run { Rectangle2D(x, y, width, height) }
        }
        // Corner zones take a quarter: 1000 x 800 gives 500 x 400.
        assertEquals(SnapEdge.TOP_RIGHT to Rectangle2D(500.0, 0.0, 500.0, 400.0), zone(970.0, 30.0))
        assertEquals(SnapEdge.BOTTOM_LEFT to Rectangle2D(0.0, 400.0, 500.0, 400.0), zone(30.0, 770.0))
        assertEquals(SnapEdge.RIGHT to Rectangle2D(500.0, 0.0, 500.0, 800.0), zone(990.0, 400.0))
        // The middle of the bounds lies in no zone.
        assertEquals(null, zone(500.0, 400.0))
        // This sets the window to fill the screen without a saved restore size.
        interact { stage.x = visual.minX; stage.y = visual.minY; stage.width = visual.width; stage.height = visual.height }
        doubleClickOn(at(300.0, 15.0))
        val w = visual.width
        val h = visual.height
        // Three quarters of each side, centered, leaves a margin of one eighth on each side.
        sees(Rectangle2D(visual.minX + w / 8, visual.minY + h / 8, w * 0.75, h * 0.75)) { bounds() }
    }
}
