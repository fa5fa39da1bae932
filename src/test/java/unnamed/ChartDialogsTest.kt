/*
 * Drives the chart, table and dashboard-settings dialogs of a dashboard canvas shown over a test
 * database with the robot's mouse and keyboard, and checks what each dialog leaves in the
 * container space model. Sources are added to the space first, and each test calls open only after
 * arranging its model, since the canvas is built from it. Dialogs that the canvas would open from
 * its own events go through runLater, and rendered results are polled for, because charts and row
 * counts appear only after later events.
 */
package unnamed

import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.chart.LineChart
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogPane
import javafx.scene.control.Labeled
import javafx.scene.layout.Pane
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** The chart and container dialogs, opened as the dashboard canvas opens them, over an H2 shop. */
class ChartDialogsTest : FxRobot() {
    private val space = ContainerSpace("Shop")
    private val prices = source("prices", "select name, price from products order by id")
    private val cities = source("cities", "select id, city from customers where id in (select customer_id from orders) order by id")
    private lateinit var canvas: DashboardCanvas

    /**
     * Registers the new source under its parent, or among the space's top-level sources when it
     * has none, so a child source is reached only through its parent.
     */
    private fun source(name: String, sql: String, parent: DataSource? = null) =
        DataSource(space, name, parent, sql).also { (parent?.children ?: space.sources) += it }

    private fun open() {
        canvas = TestDb.showDashboard(TestDb.workspace("chartdialogs"), space).center as DashboardCanvas
    }

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    /**
     * Polls check for up to ten seconds; waitFor throws on timeout, which fails the test.
     */
    private fun until(check: () -> Boolean) = WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, check)

    /** Opens a dialog as the canvas does, after the current event. */
    private fun later(open: () -> Unit) {
        Platform.runLater(open)
        WaitForAsyncUtils.waitForFxEvents()
    }

    /**
     * Sets the combo's value on the FX thread instead of clicking a list cell; null picks no
     * source.
     */
    private fun choose(source: DataSource?) = interact { lookup("#sourceCombo").query<ComboBox<DataSource?>>().value = source }

    private fun picker(slot: Int) = lookup("#slotPicker").queryAll<ComboBox<String>>().toList()[slot]

    /**
     * Counts one slot's entries: the SlotEditor sits two parents above the picker, and its first
     * child pane holds one node per entry.
     */
    private fun entries(slot: Int) = ((picker(slot).parent.parent as SlotEditor).children[0] as Pane).children.size

    private fun add(slot: Int, name: String) {
        clickOn(picker(slot)).write(name)
        clickOn(from(picker(slot).parent).lookup(".button").query<Node>())
    }

    private fun shows(test: (Node) -> Boolean) = lookup<Node> { test(it) }.tryQuery<Node>().isPresent

    @Test
    fun `a chart inserted on the canvas takes its title, type, source and slots from its dialog`() {
        open()
        clickOn("Chart")
        clickOn("#titleField").write("Prices")
        clickOn("#typeCombo").clickOn("Line")
        choose(prices)
        add(0, "NAME")
        add(1, "PRICE")
        clickOn("OK")
        // single fails unless the insert left exactly one child in the root.
        val chart = space.root.children.single() as ChartConfig
        assertEquals(listOf("Prices", ChartType.LINE, prices), listOf(chart.title, chart.type, chart.dataSource))
        assertEquals(listOf(SlotEntry(SlotKind.X, "NAME"), SlotEntry(SlotKind.Y, "PRICE")), chart.slots)
        until { shows { it is LineChart<*, *> && it.title == "Prices" } }
    }

    @Test
    fun `a new source drops the entries it lacks, a one-entry slot keeps its first, and only bars stack`() {
        val chart = space.root.addChart(ChartType.BAR, null, emptyList()).apply {
            dataSource = prices
            stacked = true
            slots = listOf(SlotEntry(SlotKind.X, "NAME"), SlotEntry(SlotKind.Y, "{{PRICE}}"), SlotEntry(SlotKind.Y, "PRICE"))
        }
        open()
        later { canvas.applyItemFor(chart, null) }
        clickOn("#typeCombo").clickOn("Pie")
        // Pie keeps one entry in the second slot, the first of its two Y entries, {{PRICE}}.
        assertEquals(1, entries(1))
        choose(cities)
        // The cities source has no NAME column, so the X entry is dropped.
        until { entries(0) == 0 }
        clickOn("#typeCombo").clickOn("Line")
        clickOn("OK")
        // The plain PRICE went at the Pie step and NAME went with the new source, while {{PRICE}}
        // is expected to survive both; stacked is cleared because a line is not a bar.
        assertEquals(listOf(SlotEntry(SlotKind.Y, "{{PRICE}}")), chart.slots)
        assertSame(cities, chart.dataSource)
        assertFalse(chart.stacked)
    }

    @Test
    fun `a table inserted on the canvas takes its title, source and a copy limit of at least one`() {
        open()
        clickOn("Table")
        clickOn("#titleField").write("Per city")
        choose(cities)
        // Typing 0 and then one decrement is expected to end at 9.
        clickOn("#maxSpinner .text-field").eraseText(2).write("0")
        clickOn("#maxSpinner .decrement-arrow-button")
        clickOn("OK")
        val table = space.root.children.single() as ColumnNode
        assertEquals(listOf("Per city", cities, 9), listOf(table.title, table.dataSource, table.maxCopies))
        // The table shows its title and a row count label, and the cities query is expected to
        // give two rows.
        until { shows { it is Labeled && it.text == "Per city" } && shows { it is Labeled && it.text?.startsWith("2 rows") == true } }
    }

    @Test
    fun `taking the dashboard's source asks first, naming the nodes it cuts off, and a no keeps the dialog open`() {
        space.root.dataSource = cities
        val chart = space.root.addChart(ChartType.BAR, null, emptyList())
        // The child source reads {{ID}} from its parent cities, so clearing the dashboard's source
        // would cut the chart off.
        chart.dataSource = source("orders", "select placed from orders where customer_id = {{ID}}", cities)
        open()
        later { canvas.openDashboardSettings() }
        // Erasing four characters removes the name Shop before the new one is typed.
        clickOn("#dashboardNameField").eraseText(4).write("Sales")
        choose(null)
        clickOn("OK")
        val question = lookup<Node> { it is DialogPane && it.contentText?.contains(chart.name) == true }.query<DialogPane>()
        clickOn(from(question).lookup("Cancel").query<Node>())
        assertTrue(lookup("#dashboardNameField").query<Node>().scene.window.isShowing)
        // Cancel applied nothing, so the name and the source are as before.
        assertEquals(listOf("Shop", cities), listOf(space.name, space.root.dataSource))
        clickOn("OK")
        // Change confirms, and only then do the new name and the cleared source reach the model.
        clickOn("Change")
        assertEquals("Sales", space.name)
        assertNull(space.root.dataSource)
    }
}
