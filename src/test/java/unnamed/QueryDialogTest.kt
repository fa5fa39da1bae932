/*
 * Exercises the SQL source dialog against the querydialog H2 database. It covers typing a query
 * and a row limit, running and stopping, saving or discarding on close, builder mode, and the
 * clipboard formats of the result grid. Each test shows SourceQueryDialog on the FX thread through
 * open and then drives it with the robot. It polls #resultStatus because runs finish in the
 * background. New sources are created in the ContainerSpace named dashboard.
 */
package unnamed

import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TableView
import javafx.scene.input.Clipboard
import javafx.scene.input.KeyCode
import javafx.scene.text.Text
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils
import java.sql.DriverManager
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class QueryDialogTest : FxRobot() {

    companion object {
        @JvmStatic
        @BeforeAll
        fun toolkit() {
            // Registering the primary stage once starts the FX toolkit before any test; the
            // dialogs then open their own windows.
            FxToolkit.registerPrimaryStage()
        }
    }

    private val space = ContainerSpace("dashboard")

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    /**
     * The dialog is created and shown on the FX thread. Waiting for pending FX events makes sure
     * it is on screen before any lookup. By default the dialog works on the querydialog workspace.
     */
    private fun open(source: DataSource, ws: Workspace = TestDb.workspace("querydialog")) {
        Platform.runLater { SourceQueryDialog(ws, source, true, "H2", ws.executor()).showDialog() }
        WaitForAsyncUtils.waitForFxEvents()
    }

    private fun text(id: String) = lookup(id).queryAs(Label::class.java).text

    /**
     * startsWith lets callers match only the fixed start of a message, e.g. "Loaded" for any row
     * count, polling for up to 10 seconds.
     */
    private fun awaitStatus(prefix: String) =
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, Callable { text("#resultStatus").startsWith(prefix) })

    /**
     * The JavaFX system clipboard can only be used on the FX thread, so it is read through
     * asyncFx, and get blocks until the text arrives.
     */
    private fun clipboard() = WaitForAsyncUtils.asyncFx(Callable { Clipboard.getSystemClipboard().string }).get()

    @Test
    fun `a child query runs with the typed row limit, shows its bound values and copies its rows`() {
        // The parent c selects one customer, and the child o reads that customer's id through
        // {{id}}. Running o therefore binds 1 from c, which the bound-values label names with its
        // source.
        val parent = NameValidator.create(space, null, "c", "SELECT id FROM customers WHERE id = 1")
        open(NameValidator.create(space, parent, "o", ""))
        clickOn("#sqlEditor").write("SELECT id FROM orders WHERE customer_id = {{id}} ORDER BY id")
        // Ctrl+A selects the spinner's value so that "1" replaces it, and Ctrl+Enter runs the
        // query. "first 1 rows" in the status shows the limit was applied.
        clickOn("#rowsSpinner").push(KeyCode.CONTROL, KeyCode.A).write("1").push(KeyCode.CONTROL, KeyCode.ENTER)
        awaitStatus("Loaded the first 1 rows")
        assertEquals("Bound values: id = 1 (from c)", text("#boundValues"))
        rightClickOn("#resultGrid").clickOn("Copy as CSV")
        // The copy holds the header and the single row; H2 reports the column in upper case, ID.
        assertEquals("ID\n1", clipboard())
    }

    @Test
    fun `OK refuses a text starting with a directive, then saves the text and the row limit`() {
        val source = NameValidator.create(space, null, "c", "")
        open(source)
        // A text starting with % must be refused on OK, with a message naming the source and the
        // directive; Enter dismisses that message.
        clickOn("#sqlEditor").write("%chart x")
        clickOn("OK")
        assertTrue(lookup("Source 'c' takes plain SQL, but its text starts with the directive %chart.").tryQuery<Label>().isPresent)
        type(KeyCode.ENTER)
        clickOn("#sqlEditor").push(KeyCode.CONTROL, KeyCode.A).write("SELECT 1")
        clickOn("#rowsSpinner").push(KeyCode.CONTROL, KeyCode.A).write("7")
        clickOn("OK")
        // Only the second OK saves, so both the new text and the limit 7 must be on the source.
        assertEquals("SELECT 1" to 7, source.text to source.rowLimit)
    }

    @Test
    fun `Stop ends a slow run in the database, and a new source closed without saving is discarded`() {
        val source = NameValidator.create(space, null, "c", "")
        open(source)
        // Summing a very large range keeps the query busy long enough to be seen running and then
        // stopped.
        clickOn("#sqlEditor").write("SELECT SUM(X) FROM SYSTEM_RANGE(1, 100000000000)")
        clickOn("Run")
        assertEquals("Running...", text("#resultStatus"))
        // The statements that other sessions are running in the database.
        fun running() = DriverManager.getConnection(TestDb.url("querydialog")).use {
            it.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS " +
                "WHERE SESSION_ID <> SESSION_ID() AND EXECUTING_STATEMENT IS NOT NULL").run { next(); getInt(1) }
        }
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, Callable { running() == 1 })
        clickOn("Stop")
        awaitStatus("Stopped.")
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, Callable { running() == 0 })
        // The source was never saved, so Cancel must remove it from the space.
        clickOn("Cancel")
        assertFalse(source in space.sources)
    }

    @Test
    fun `a builder source shows its SQL read-only and is saved on close`() {
        val source = sourceNamed(space, "b", BindingTarget.BUILDER)
        open(source)
        clickOn("Add table...")
        // The combo lists full table names, so ORDERS is picked by its PUBLIC.ORDERS ending;
        // interact sets the value on the FX thread.
        val tables = lookup(".combo-box").queryComboBox<String>()
        interact { tables.value = tables.items.single { it.endsWith("PUBLIC.ORDERS") } }
        type(KeyCode.ENTER).clickOn("#columns")
        // The column's underscore is shown as it is, not read as a mnemonic.
        assertTrue(lookup { n: Node -> n is Text && n.text == "ORDERS.CUSTOMER_ID" }.tryQuery<Text>().isPresent)
        // Escape closes the column list before Run is clicked.
        type(KeyCode.ESCAPE).clickOn("Run")
        awaitStatus("Loaded")
        clickOn("SQL")
        val sql = lookup { n: Node -> n is SqlEditor }.queryAs(SqlEditor::class.java)
        // The SQL tab shows the SELECT built from the chosen table, and that SQL cannot be edited.
        assertTrue(sql.text.startsWith("SELECT") && !sql.isEditable)
        clickOn("Close")
        // Close keeps the source, and its builder query holds exactly the one table that was
        // added.
        assertEquals(1, source.builderQuery()?.depicts?.size)
        assertTrue(source in space.sources)
    }

    @Test
    fun `each copy format quotes or escapes separators, quotes, line breaks and nulls`() {
        // The view is filled straight through its model, with both column types null. The first
        // row's text holds a comma, quotes, a line break, a pipe, a tab and markup characters. The
        // second row has a null number and a pipe.
        val view = WaitForAsyncUtils.asyncFx(Callable { ResultView() }).get()
        view.model.setColumns(listOf("n", "t"), listOf(null, null))
        view.model.addRow(listOf(1, "a,\"b\"\n|c\t<&>"))
        view.model.addRow(listOf(null, "p|q"))
        WaitForAsyncUtils.asyncFx(Callable { view.showLoaded() }).get()
        // The next run clears the model while the grid still shows these rows.
        view.model.clear()
        // A CSV, tab or pipe cell with special characters is wrapped in double quotes, and each
        // inner quote is doubled.
        val quoted = "\"a,\"\"b\"\"\n|c\t<&>\""
        // A pipe alone is quoted only in the pipe format, as in "p|q". A null becomes an empty
        // field, JSON null, an empty Markdown cell, or an XML element with null="true". Markdown
        // turns the line break into <br> and escapes pipes. XML escapes quotes and markup but
        // keeps the line break and the tab.
        val expected = mapOf(
            view::clipboardCopyCSV to "n,t\n1,$quoted\n,p|q",
            view::clipboardCopyCST to "n\tt\n1\t$quoted\n\tp|q",
            view::clipboardCopyCSP to "n|t\n1|$quoted\n|\"p|q\"",
            view::clipboardCopyJSON to "[\n  {\"n\": 1, \"t\": \"a,\\\"b\\\"\\n|c\\t<&>\"},\n  {\"n\": null, \"t\": \"p|q\"}\n]",
            view::clipboardCopyMD to "| n | t |\n| --- | --- |\n| 1 | a,\"b\"<br>\\|c\t<&> |\n|  | p\\|q |",
            view::clipboardCopyXML to "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rows>\n" +
                "  <row>\n    <column name=\"n\">1</column>\n    <column name=\"t\">a,&quot;b&quot;\n|c\t&lt;&amp;&gt;</column>\n  </row>\n" +
                "  <row>\n    <column name=\"n\" null=\"true\"/>\n    <column name=\"t\">p|q</column>\n  </row>\n</rows>\n",
        )
        for ((copy, text) in expected) {
            // Each copy runs on the FX thread, and the clipboard is read in the same call; the
            // function name labels a failing assertion.
            val copied = WaitForAsyncUtils.asyncFx(Callable { copy(); Clipboard.getSystemClipboard().string }).get()
            assertEquals(text, copied, copy.name)
        }
    }
}
