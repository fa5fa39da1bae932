/*
 * Shows a dashboard canvas in the program's window, drives it with the mouse, and checks where
 * blocks land in the model as row, column, row span and column span, and when the canvas replaces
 * its root cell. Screen points come from the root grid's cell bounds, tiles are found by grid
 * index and style class, and the count of showing windows tells whether an edit or remove dialog
 * is open. Any starting content is put into the model before show builds the view.
 */
package unnamed

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.ToolBar
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseButton
import javafx.scene.layout.GridPane
import javafx.stage.Window
import kotlin.reflect.KClass
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** The dashboard canvas in a window as the program builds it, driven with the mouse. */
class GridCanvasTest : FxRobot() {
    private val model = ContainerSpace("Test")
    private lateinit var canvas: DashboardCanvas
    private lateinit var bar: ToolBar

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    private fun show() {
        val view = TestDb.showDashboard(TestDb.workspace("gridcanvas"), model)
        canvas = view.center as DashboardCanvas
        bar = view.top as ToolBar
    }

    /** Charts at [slots] of [pane], as a saved dashboard holds them. */
    private fun charts(pane: ContainerItem, vararg slots: GridSlot) {
        // Each chart's place is then saved into a grid spec of three rows and four columns, so the
        // grid starts at that size.
        slots.forEach { pane.addChart(ChartType.BAR, it, emptyList()) }
        BlockLocator.saveCells(pane, GridSpec.sized(3, 4), pane.children.map { BlockRef(it.name, it.row, it.column, it.rowSpan, it.columnSpan) })
    }

    /**
     * Runs on the FX thread and waits for the answer: the bounds of a one-cell block go from scene
     * to grid to screen, and their centre is where clicks and drops aim.
     */
    private fun cell(row: Int, column: Int): Point2D = WaitForAsyncUtils.asyncFx(Callable {
        val grid = canvas.rootCell.grid
        val b = grid.localToScreen(grid.sceneToLocal(grid.boundsOf(BlockRef("x", row, column))!!))
        Point2D(b.centerX, b.centerY)
    }).get()

    /**
     * first throws when no tile sits at that row and column; part is a CSS selector looked up
     * inside the tile.
     */
    private fun tile(row: Int, column: Int, part: String, grid: GridPane = canvas.rootCell.grid): Node = grid.children
        .first { "dashboard-tile" in it.styleClass && GridPane.getRowIndex(it) == row && GridPane.getColumnIndex(it) == column }.lookup(part)

    /**
     * Only nodes in a showing window of that class match, so a node with the same text in the main
     * window is not clicked.
     */
    private fun clickIn(text: String, window: KClass<*>) =
        clickOn(lookup(text).match { n: Node -> window.isInstance(n.scene?.window) && n.scene.window.isShowing }.query<Node>())

    private fun places() = model.root.children.associate { it.name to listOf(it.row, it.column, it.rowSpan, it.columnSpan) }

    /**
     * One window is the main one; two means a dialog is open.
     */
    private fun showing() = Window.getWindows().count { it.isShowing }

    /** Closes the edit dialog that an insert opens. */
    private fun closeDialog() {
        WaitForAsyncUtils.waitForFxEvents()
        assertEquals(2, showing())
        type(KeyCode.ESCAPE)
        WaitForAsyncUtils.waitForFxEvents()
    }

    /**
     * Waits up to five seconds for a new root cell object, which marks a rebuild.
     */
    private fun rebuilt(old: DashboardGrid) = WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, Callable { canvas.rootCell !== old })

    @Test
    fun `a tool button, a dropped tool button, the quick menu and set component insert into the grid`() {
        show()
        // The third tool button inserts a chart into the selected cell (0, 0) and opens its
        // dialog.
        clickOn(bar.items[2])
        closeDialog()
        // The selected chart is replaced by the table.
        clickOn(bar.items[1])
        closeDialog()
        drag(bar.items[0]).moveTo(cell(1, 1))
        assertTrue(canvas.dropMarker.isVisible)
        drop()
        closeDialog()
        // The quick menu's chart is expected to be named chart_1, so the replaced chart leaves no
        // entry behind.
        clickOn(cell(0, 2))
        clickIn("Chart", QuickMenu::class)
        closeDialog()
        clickOn(cell(0, 3), MouseButton.SECONDARY)
        // Straight right from the item into its submenu, which a slanted path would close.
        val item = lookup("Set component").query<Node>().parent
        moveTo(item).moveTo(point(item).atPosition(Pos.CENTER_RIGHT).atOffset(Point2D(20.0, 0.0)))
        clickIn("Table", ContextMenu::class)
        closeDialog()
        val expected = mapOf("table_1" to listOf(0, 0, 1, 1), "pane_1" to listOf(1, 1, 1, 1), "chart_1" to listOf(0, 2, 1, 1), "table_2" to listOf(0, 3, 1, 1))
        assertEquals(expected, places())
        // The rebuilt grid holds exactly the model's four blocks.
        assertEquals(expected.keys, canvas.rootCell.grid.cells.map { it.name }.toSet())
    }

    @Test
    fun `a full grid grows by a row, and a refused insert leaves the model as it was`() {
        charts(model.root, GridSlot(0, 0, 3, 4))
        show()
        clickOn(bar.items[2])
        closeDialog()
        // The grid was full, so the new chart goes to a fourth row, at row 3.
        assertEquals(listOf(3, 0, 1, 1), places()["chart_2"])
        assertEquals(4, BlockLocator.specOf(model.root).rows.size)
        val old = canvas.rootCell
        // A stale edit that would replace chart_2 by a block reaching into chart_1.
        interact { canvas.insertFor(DataSourceTemplate.PANE, PendingEdit(old, BlockRef("block", 2, 0, 2, 1), "chart_2")) }
        // The canvas refuses the edit and rebuilds: no dialog opens, and neither the grid nor the
        // model gains the block.
        rebuilt(old)
        assertEquals(1, showing())
        assertEquals(listOf("chart_1", "chart_2"), canvas.rootCell.grid.cells.map { it.name })
        assertEquals(setOf("chart_1", "chart_2"), places().keys)
    }

    @Test
    fun `blocks move, resize and go in edit mode, and keep their places through a rebuild`() {
        charts(model.root, GridSlot(0, 0), GridSlot(0, 1))
        show()
        // The fifth tool button turns on the mode in which headers and grips take drags.
        clickOn(bar.items[4])
        drag(tile(0, 0, ".dashboard-tile-header")).dropTo(cell(1, 1))
        drag(tile(1, 1, ".dashboard-resize-grip")).dropTo(cell(2, 3))
        // The grip dropped on (2, 3) from a block at (1, 1): rows 1 to 2 give span 2, and columns
        // 1 to 3 give span 3.
        assertEquals(listOf(1, 1, 2, 3), places()["chart_1"])
        val root = canvas.rootCell
        // The canvas's own layout change schedules no rebuild.
        sleep(900)
        assertSame(root, canvas.rootCell)
        rightClickOn(tile(0, 1, ".dashboard-tile-header"))
        clickIn("Remove", ContextMenu::class)
        clickOn("OK")
        // A rename of the model is a change from outside, and it does rebuild.
        interact { model.rename("Other") }
        rebuilt(root)
        // After the remove and the rebuild, chart_1 keeps its moved place and spans.
        assertEquals(listOf(BlockRef("chart_1", 1, 1, 2, 3)), canvas.rootCell.grid.cells)
        assertEquals(setOf("chart_1"), places().keys)
    }

    @Test
    fun `a change made while the remove dialog is open waits for it, then rebuilds keeping focus and empty cells`() {
        val pane = model.root.addPane(GridSlot(0, 0), emptyList())
        charts(pane, GridSlot(0, 0))
        charts(model.root, GridSlot(0, 1))
        show()
        val root = canvas.rootCell
        // The press on the chart in the pane focuses the pane's grid.
        rightClickOn(tile(0, 0, ".dashboard-tile-header", canvas.cells.first { it.pane === pane }.grid))
        clickIn("Remove", ContextMenu::class)
        // These changes happen while the remove question is open, and the root cell must stay the
        // same until it closes.
        interact {
            pane.title = "Sales"
            model.root.children.removeIf { it.name == "chart_2" }
        }
        sleep(900)
        assertSame(root, canvas.rootCell)
        clickOn("Cancel")
        rebuilt(root)
        assertTrue(lookup("Sales").tryQuery<Node>().isPresent)
        assertEquals("pane_1", canvas.focusedCell.pane.name)
        // chart_2 left the model, but its cell stays in the grid and is listed as missing.
        assertEquals(setOf("chart_2"), canvas.rootCell.missingIds)
        // An empty cell goes without a question.
        rightClickOn(tile(0, 1, ".dashboard-tile-header"))
        clickIn("Remove", ContextMenu::class)
        // No question opened: only the main window shows.
        assertEquals(1, showing())
        assertFalse(canvas.rootCell.grid.hasCell("chart_2"))
        assertTrue(canvas.rootCell.grid.hasCell("pane_1"))
    }
}
