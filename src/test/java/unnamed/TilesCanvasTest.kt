package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.Project
import java.time.Clock
import java.util.concurrent.TimeUnit
import javafx.scene.Scene
import javafx.scene.chart.CategoryAxis
import javafx.scene.chart.XYChart
import javafx.scene.control.Label
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.paint.LinearGradient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** The dashboard's tiles on a canvas built as the program builds it, over H2. */
class TilesCanvasTest : FxRobot() {
    private val space = ContainerSpace("tiles")
    /**
     * Each SQL text sent to the worker is recorded, so shared runs can be counted.
     */
    private val runs = mutableListOf<String>()
    /**
     * This counts how often the canvas asks for a connector.
     */
    private var asked = 0

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    private fun source(name: String, sql: String, parent: DataSource? = null) = NameValidator.create(space, parent, name, sql)

    /** Puts [node] over [source] into the [i]th slot of [pane]. */
    private fun <T : ChartModel> place(pane: ContainerItem, i: Int, source: DataSource?, node: T) = node.also {
        // Four slots make a row: for example, i = 5 gives row 1, column 1.
        it.row = i / 4
        it.column = i % 4
        it.dataSource = source
        pane.children += it
    }

    /** A bar chart `c<i>` over [source] in the [i]th slot of [pane], with these slot entries. */
    private fun chart(pane: ContainerItem, i: Int, source: DataSource?, vararg slots: SlotEntry) =
        place(pane, i, source, ChartConfig(pane, "c$i", ChartType.BAR)).also { it.slots = slots.toList() }

    /** Shows the dashboard and repaints it, as the program's start does, then waits until [ready]. */
    private fun show(workspace: Workspace, ready: () -> Boolean): DashboardCanvas {
        lateinit var canvas: DashboardCanvas
        FxToolkit.registerPrimaryStage()
        FxToolkit.setupStage { stage ->
            canvas = DashboardCanvas(space, workspace, Clock.systemUTC(), { asked++; workspace.connector() }) { c: Connector, _, spec, payload, onDone, onError ->
                runs += spec.sql
                SqlWorker.run(c, spec, payload, onDone, onError)
            }
            stage.scene = Scene(canvas, 1400.0, 900.0)
            stage.show()
            canvas.repaint()
        }
        // [ready] reads nodes, so it is evaluated on the FX thread.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS) { WaitForAsyncUtils.asyncFx(ready).get() }
        WaitForAsyncUtils.waitForFxEvents()
        return canvas
    }

    /**
     * One chart id can have several tiles, one per copy inside a table.
     */
    private fun tiles(id: String) = lookup("#chart-$id").queryAllAs(DialogEntry::class.java).toList()

    /** What each tile of the chart [id] shows: its series as `name: x=y, ...`, or its message. */
    private fun shown(id: String) = tiles(id).map { tile ->
        when (val chart = tile.children[0]) {
            is XYChart<*, *> -> chart.data.joinToString(" | ") { s -> s.name + ": " + s.data.joinToString { "${it.xValue}=${it.yValue}" } }
            else -> (chart as Label).text
        }
    }

    @Test
    fun `charts draw their rows, and a table repeats its grid per row with its queries bound to the row`() {
        val prices = source("prices", "SELECT name, price FROM products ORDER BY id")
        chart(space.root, 0, prices, SlotEntry(SlotKind.X, "name"), SlotEntry(SlotKind.Y, "{{price}}"))
        chart(space.root, 1, prices, SlotEntry(SlotKind.X, "name"), SlotEntry(SlotKind.Y, "price"))
        val people = source("people", "SELECT id, name FROM customers ORDER BY id")
        val table = place(space.root, 4, people, ColumnNode(space.root, "table")).apply { maxCopies = 2 }
        val sql = "SELECT o.id, SUM(i.quantity) AS qty FROM orders o JOIN order_items i ON i.order_id = o.id " +
            "WHERE o.customer_id = {{id}} GROUP BY o.id ORDER BY o.id"
        chart(table, 2, source("orders", sql, people))
        // c2 needs three tiles: the template plus two copies.
        show(TestDb.workspace("tiles")) { tiles("c2").size == 3 && (0..2).flatMap { shown("c$it") }.none(String::isEmpty) }

        // `{{price}}` and the bare column name give the same series.
        assertEquals(List(2) { "PRICE: Tea=3.50, Coffee=4.20, Cake=2.80" }, shown("c0") + shown("c1"))
        assertTrue("2 rows of people:" in lookup("#table-table .label").queryAllAs(Label::class.java).map { it.text })
        // The template draws the first row, like the first copy; the copy limit leaves out the third customer.
        assertEquals(listOf("QTY: 1=3, 3=3", "QTY: 1=3, 3=3", "QTY: 2=5"), shown("c2"))
        // The two charts share one run, and so do the template and the first copy.
        assertEquals(1, runs.count { it.startsWith("SELECT name, price") })
        // Two runs means one for customer 1, shared by the template and the first copy, and one
        // for customer 2.
        assertEquals(2, runs.count { it.startsWith("SELECT o.id") })
    }

    @Test
    fun `a chart keeps the rows' order and leaves out empty values, and a split needs a single value column`() {
        val rows = source("rows", "SELECT * FROM (VALUES ('c', 1, NULL, 'y'), ('a', 2, 5, 'x'), ('b', 3, NULL, 'x'), ('a', 4, 6, 'y')) t(k, v, w, s)")
        chart(space.root, 0, rows, SlotEntry(SlotKind.X, "K"), SlotEntry(SlotKind.Y, "W"), SlotEntry(SlotKind.SPLIT, "S"))
        chart(space.root, 1, rows, SlotEntry(SlotKind.X, "V"), SlotEntry(SlotKind.Y, "W", "#ff0000"),
            SlotEntry(SlotKind.Y, "V"), SlotEntry(SlotKind.SPLIT, "S"))
        show(TestDb.workspace("tilesOptions")) { (shown("c0") + shown("c1")).none(String::isEmpty) }

        // Rows with a null W are dropped. Series "y" comes first because the first row has s =
        // 'y'.
        assertEquals(listOf("y: a=6 | x: a=5"), shown("c0"))
        // The category "c" stays in row order even though its only W is null.
        assertEquals(listOf("c", "a", "b"), ((tiles("c0")[0].children[0] as XYChart<*, *>).xAxis as CategoryAxis).categories)
        // With two value columns, the split on S is not applied. Each Y column is its own series.
        assertEquals(listOf("W: 2=5, 4=6 | V: 1=1, 2=2, 3=3, 4=4"), shown("c1"))
        // Each series' bars are drawn in its colour (the middle stop of modena's bar gradient).
        val hues = listOf("c0", "c1").flatMap { id ->
            (tiles(id)[0].children[0] as XYChart<*, *>).data.map { ((it.data[0].node as Region).background.fills[0].fill as LinearGradient).stops[2].color.hue }
        }
        // The expected colours are in the order c0 y, c0 x, c1 W, c1 V. A tolerance of 2 degrees
        // of hue allows for the gradient.
        listOf(SlotPalette.colorAt(0), SlotPalette.colorAt(1), Color.RED, SlotPalette.colorAt(1)).zip(hues).forEach { (c, hue) -> assertEquals(c.hue, hue, 2.0) }
    }

    @Test
    fun `a tile says why its node shows no data`() {
        chart(space.root, 0, null)
        // A blank query counts as no query.
        chart(space.root, 1, source("blank", " "))
        chart(space.root, 2, source("directive", "%chart x"))
        chart(space.root, 3, source("loose", "SELECT * FROM products WHERE id = {{id}}"))
        chart(space.root, 4, source("broken", "SELECT * FROM nowhere"))
        show(TestDb.workspace("tilesFailures")) { shown("c4").single().isNotEmpty() }

        assertEquals(
            listOf("No data source", "No query to run.", "Refused: a line starting with % is not SQL.",
                "{{id}} is neither a variable in scope nor a column of a parent source."),
            (0..3).flatMap { shown("c$it") },
        )
        // Only the text before the first ';' of the database message is compared.
        assertEquals("The query failed: Table \"NOWHERE\" not found", shown("c4").single().substringBefore(";"))
    }

    @Test
    fun `without a connection the tiles say so, and a connect is tried once per repaint`() {
        chart(space.root, 0, source("one", "SELECT 1 AS a"))
        chart(space.root, 1, source("two", "SELECT 2 AS a"))
        // A null connector means no database can be reached.
        val canvas = show(Workspace(null, Project("none"), null)) { shown("c1").single().isNotEmpty() }

        assertEquals(List(2) { "The query failed: No connection to the database." }, shown("c0") + shown("c1"))
        // Both tiles are served by a single connect attempt in one repaint.
        assertEquals(1, asked)
        interact { canvas.repaint() }
        assertEquals(2, asked)
        // A model change rebuilds the grid, and its repaint tries to connect again.
        interact { chart(space.root, 2, source("three", "SELECT 3 AS a")) }
        // The rebuild repaints later, so the test polls for the third ask.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS) { asked == 3 }
    }
}
