/*
 * Drives the sources pane as a user would. It creates a source through the name checks, reads
 * variables, statuses and tooltips, runs a child, and drags a column out as a placeholder. It also
 * renames, edits, reassigns and deletes sources. Each test shows the dashboard for the sourcespane
 * workspace with its own ContainerSpace and clicks #insertChart. Several windows can be open at
 * once, so top searches only the newest showing window that is not a popup. Assertions on the
 * space then confirm that each action reached the model.
 */
package unnamed

import java.util.concurrent.TimeUnit
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TreeCell
import javafx.scene.input.KeyCode
import javafx.scene.input.TransferMode
import javafx.stage.PopupWindow
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** The sources pane of the chart dialog that the dashboard's Chart button opens, driven as a user. */
class SourcesPaneTest : FxRobot() {
    private val model = ContainerSpace("Test")

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    private fun openChart() {
        TestDb.showDashboard(TestDb.workspace("sourcespane"), model)
        clickOn("#insertChart")
    }

    /** The node [query] finds in the dialog opened last. */
    private fun <T : Node> top(query: String): T =
        from(Window.getWindows().last { it.isShowing && it !is PopupWindow }.scene.root).lookup(query).query()

    /**
     * Only a cell whose parent is visible and whose item is a SourceEntry with this name matches.
     */
    private fun cell(name: String): TreeCell<*> = lookup(".tree-cell").match { c: TreeCell<*> -> c.parent.isVisible && (c.item as? SourceEntry)?.name == name }.query()

    /** The name label of a source in the pane, which stays in view when the notes after it are long. */
    private fun label(name: String): Node = from(cell(name)).lookup(name).query()

    private fun waitFor(condition: () -> Boolean) = WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS) { condition() }

    /**
     * The editor text is set on the FX thread instead of being typed, then OK confirms it.
     */
    private fun setSql(text: String) {
        interact { top<TextArea>("#sqlEditor").text = text }
        clickOn(top<Button>("OK"))
    }

    @Test
    fun `a new source is refused while its name is empty or invalid, then written and used for the chart`() {
        openChart()
        clickOn("#addSource")
        val ok = top<Button>("OK")
        val problem = top<Label>("#nameProblem")
        // While the name is empty, the problem label asks for one and OK stays disabled.
        assertEquals("Enter a name for the source." to true, problem.text to ok.isDisabled)
        write("1x")
        assertEquals("A source name holds letters, digits and underscores only, and does not start with a digit.", problem.text)
        // eraseText(2) removes the two typed characters before the valid name is written.
        eraseText(2).write("sales")
        clickOn(top<Node>("SQL")).clickOn(ok)
        setSql("SELECT id, customer_id FROM orders")
        assertEquals("SELECT id, customer_id FROM orders", model.sources.single().text)
        assertEquals("sales", lookup("#sourceCombo").queryAs(ComboBox::class.java).value.toString())
        // Columns appear only once the new source has run, so the test waits for CUSTOMER_ID, the
        // name H2 gives the column.
        waitFor { lookup("CUSTOMER_ID").tryQuery<Node>().isPresent }
    }

    @Test
    fun `the pane lists variables and sources with their status, and runs, edits, renames and deletes them`() {
        model.variables += SeriesInfo("limit", FieldKind.NUMBER, 5)
        val orders = NameValidator.create(model, null, "orders", "SELECT id, customer_id FROM orders ORDER BY id")
        NameValidator.create(model, orders, "buyer", "SELECT name FROM customers WHERE id = {{customer_id}}")
        // bad needs {{nothing}}, which no variable or parent column supplies. Neither bad nor its
        // child lost can bind, and orders is the root node's source.
        val bad = NameValidator.create(model, null, "bad", "SELECT {{nothing}}")
        NameValidator.create(model, bad, "lost", "SELECT 1")
        model.root.dataSource = orders
        openChart()
        assertTrue(lookup("limit = 5").tryQuery<Node>().isPresent)
        assertEquals("Only for nodes inside a container that uses bad.", cell("lost").tooltip.text)
        assertEquals("{{nothing}} is neither a variable in scope nor a column of a parent source.", cell("bad").tooltip.text)
        // The combo lists the sources the chart may use, a child indented under its parent, with its kind.
        val combo = lookup("#sourceCombo").queryAs(ComboBox::class.java)
        clickOn(combo)
        val item = lookup(".list-cell").match { c: ListCell<*> -> c.text == "buyer" }.queryAs(ListCell::class.java)
        // A child is indented by 20 pixels, and its graphic label shows its kind, sql.
        assertEquals(20.0 to "sql", item.padding.left to (item.graphic as Label).text)
        interact(combo::hide)
        // lost is not offered, since its tooltip limits it to nodes under a container that uses
        // bad.
        assertNull(lookup(".list-cell").match { c: ListCell<*> -> c.text == "lost" }.tryQuery<Node>().orElse(null))

        // Running the child loads its parent first, then lists the child's columns.
        clickOn(from(cell("buyer")).lookup("#runSource").query<Node>())
        waitFor { lookup("NAME").tryQuery<Node>().isPresent }
        // A column of the container's source drags out as its placeholder.
        val title = lookup("#titleField").queryAs(TextField::class.java)
        // The title field is made a drop target here, and it takes the dragged string as it is.
        title.setOnDragOver { it.acceptTransferModes(TransferMode.COPY) }
        title.setOnDragDropped { title.text = it.dragboard.string }
        drag(label("CUSTOMER_ID")).dropTo(title)
        assertEquals("{{CUSTOMER_ID}}", title.text)

        // ORDERS differs from orders only in case, so the rename is refused and Enter dismisses
        // the message; the second rename, to cheap, succeeds.
        rightClickOn(label("bad")).clickOn("Rename").write("ORDERS").type(KeyCode.ENTER)
        assertEquals("A source named 'ORDERS' already exists.", top<Label>(".content").text)
        type(KeyCode.ENTER)
        rightClickOn(label("bad")).clickOn("Rename").write("cheap").type(KeyCode.ENTER)
        doubleClickOn(label("cheap"))
        setSql("SELECT 1 AS one")
        rightClickOn(label("cheap")).clickOn("Use for this node")
        assertEquals("cheap", combo.value.toString())

        // The new child under orders is named source, as the delete message below shows.
        rightClickOn(label("orders")).clickOn("Add child source").clickOn("SQL source")
        setSql("SELECT {{id}} AS n")
        clickOn(label("orders")).clickOn("#deleteSelectedSource")
        // The message lists every child that goes with orders and each node that loses its source.
        assertEquals("Delete the source orders? Its child sources are deleted too: buyer, source. These nodes lose their source: main.",
            top<Label>(".content").text)
        clickOn(top<Button>("Delete"))
        // Only cheap and lost remain, and the root node no longer has a source.
        assertEquals(listOf("cheap", "lost"), model.allSources.map { it.name })
        // The renamed source keeps the SQL set through its edit dialog.
        assertEquals("SELECT 1 AS one" to null, model.sources[0].text to model.root.dataSource)
    }
}
