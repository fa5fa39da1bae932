/*
 * Runs virtual foreign key detection against H2 databases in three ways: from the main window,
 * from the dialog built on a workspace setting, and through the parser alone. Each UI test first
 * runs SQL over JDBC, so the database holds the statements or rows that detection reads. It then
 * opens the window, presses Detect and reads the suggestion list once the status label reports a
 * count. Each suggestion is compared as its text followed by its status, so the order of the list
 * and every status are checked together. A stage is registered before each test and all stages are
 * cleaned up after it.
 */
package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.VirtualForeignKeySuggestion
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils
import java.sql.DriverManager
import java.util.concurrent.TimeUnit

class ModelVirtualForeignKeyTest : FxRobot() {

    /** A stage never shown: the title bar sets its style. */
    @BeforeEach
    fun start() {
        // A new Stage is registered for every test, and close removes whatever windows the test
        // left open.
        FxToolkit.registerStage { Stage() }
    }

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    /**
     * Detection runs off the FX thread, so the list fills later than the click. Waiting up to 20
     * seconds for the status label to end with "suggestions" keeps the items from being read while
     * still empty or partial. The wait also passes when nothing is found, so the label ends the
     * same way in that case.
     */
    private fun suggestions(): List<String> {
        val list = lookup("#suggestionList").queryAs(ListView::class.java)
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS) { lookup("#statusLabel").queryAs(Label::class.java).text.endsWith("suggestions") }
        // Each item is rendered as its own text plus its status, e.g. "ORDERS(CUSTOMER_ID) ->
        // CUSTOMERS(ID) EXISTING".
        return list.items.map { "$it ${(it as VirtualForeignKeySuggestion).status}" }
    }

    /**
     * The button is matched by its text among all .button nodes, so OK and Close in the same
     * window never match.
     */
    private fun detectButton() = lookup(".button").match { it: Button -> it.text == "Detect" }.query<Button>()

    /**
     * Opens its own JDBC connection and executes each statement in order on one Statement. use
     * closes both even when a statement throws, and that exception then fails the test.
     */
    private fun run(db: String, vararg statements: String) =
        DriverManager.getConnection(TestDb.url(db)).use { c -> c.createStatement().use { s -> statements.forEach(s::execute) } }

    @Test
    fun `the main window's button suggests the foreign keys of the statements H2 ran, strongest first`() {
        // QUERY_STATISTICS makes H2 record the statements that follow. The two SELECTs are the
        // history that detection reads: one uses an explicit JOIN, the other is comma-joined with
        // the condition in WHERE.
        TestDb.create("vfkmain")
        run(
            "vfkmain", "SET QUERY_STATISTICS TRUE", "SELECT * FROM orders o JOIN customers c ON o.customer_id = c.id",
            "SELECT * FROM order_items i, orders WHERE orders.id = i.order_id",
        )
        // The program gets the same database through --url, so it reads the statistics the
        // connection above produced.
        FxToolkit.setupApplication(ProgramApp::class.java, "--url=" + TestDb.url("vfkmain"))
        clickOn("Detect virtual foreign keys")
        clickOn(detectButton())
        // TO_UNIQUE_KEY is expected before EXISTING, which is the strongest-first order the test
        // name requires.
        assertEquals(listOf("ORDER_ITEMS(ORDER_ID) -> ORDERS(ID) TO_UNIQUE_KEY", "ORDERS(CUSTOMER_ID) -> CUSTOMERS(ID) EXISTING"), suggestions())
    }

    @Test
    fun `the SQL runs once per catalog, and none found and a failing SQL are told`() {
        // ${catalog} is escaped so that Kotlin keeps it literal. The expected result shows the
        // rows of VFKCAT and OTHER being read and ELSE's row never being read.
        val workspace = TestDb.workspace("vfkcat", "SELECT TXT FROM STMTS WHERE CAT = '\${catalog}'")
        run(
            "vfkcat", "CREATE TABLE STMTS (CAT VARCHAR(20), TXT VARCHAR(200))",
            "INSERT INTO STMTS VALUES ('VFKCAT', 'SELECT * FROM customers c JOIN products p ON c.name = p.name')," +
                "('OTHER', 'SELECT * FROM order_items i JOIN products p ON i.product_id = p.id')," +
                "('ELSE', 'SELECT * FROM order_items i JOIN orders o ON i.order_id = o.id')",
        )
        // Schema("OTHER", "PUBLIC", ...) puts a second catalog in the project, so the SQL runs
        // once for VFKCAT and once for OTHER.
        workspace.project().schemas.add(Schema("OTHER", "PUBLIC", workspace.project()))
        // The dialog runs the workspace's setting, as the program's --executed-selects= gives it.
        fun detect(sql: String, connector: Connector? = workspace.connector()) {
            // The default connector is the working one; the failure loop below passes a failing
            // SQL or a refusing connector instead.
            val setting = Workspace(connector, workspace.project(), sql)
            // The dialog is built on the FX thread and get waits for it. showDialog is queued to
            // that thread, and waitForFxEvents lets the dialog appear before the robot looks for
            // Detect.
            val dialog = WaitForAsyncUtils.asyncFx<VirtualForeignKeyDialog> { VirtualForeignKeyDialog(setting) }.get()
            Platform.runLater { dialog.showDialog() }
            WaitForAsyncUtils.waitForFxEvents()
            clickOn(detectButton())
        }
        detect(workspace.executedSelectsSql!!)
        assertEquals(listOf("ORDER_ITEMS(PRODUCT_ID) -> PRODUCTS(ID) TO_UNIQUE_KEY", "CUSTOMERS(NAME) -> PRODUCTS(NAME) UNBACKED"), suggestions())
        clickOn("Close")

        // No row has the category NONE, so no statements come back. The list stays empty and the
        // notification says no queries were found.
        detect("SELECT TXT FROM STMTS WHERE CAT = 'NONE'")
        assertEquals(listOf<String>(), suggestions())
        assertEquals("No queries found.", lookup("#notification").queryAs(Label::class.java).text)
        clickOn("Close")

        // A failing SQL, and a database that refuses the session, are told, and Detect can run again.
        listOf("SELECT nope" to workspace.connector(), "SELECT 1" to JdbcConnector("jdbc:postgresql://localhost:1/none", null, null)).forEach { (sql, connector) ->
            detect(sql, connector)
            // The error dialog's content ends with a line break followed by the SQL that failed.
            // Waiting for that ending ties each error to its own case before OK is pressed.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS) { lookup(".dialog-pane").queryAll<DialogPane>().any { "${it.contentText}".endsWith("\n$sql") } }
            clickOn("OK")
            assertFalse(detectButton().isDisabled)
            clickOn("Close")
        }
    }

    @Test
    fun `the parser suggests each equality between columns of two tables of the statement`() {
        // The parser gets the project read from a fresh vfkparse database, so names resolve
        // against its real tables, keys and indexes.
        val parser = VirtualForeignKeyParser(TestDb.project(TestDb.create("vfkparse")))
        // Each expected value is the suggestions joined with "; ", or an empty string when nothing
        // should be suggested.
        val cases = mapOf(
            // Aliases with and without AS; the unique key is the target.
            "SELECT * FROM orders o JOIN order_items AS i ON o.id = i.order_id" to "ORDER_ITEMS(ORDER_ID) -> ORDERS(ID) TO_UNIQUE_KEY",
            // Qualified, quoted, comma-joined, the table name as qualifier, in WHERE; a known key keeps its way.
            "SELECT * FROM VFKPARSE.PUBLIC.customers c, \"ORDERS\" WHERE c.ID = ORDERS.customer_id AND c.id = 1" to
                "ORDERS(CUSTOMER_ID) -> CUSTOMERS(ID) EXISTING",
            // A column only one table has; a column qualified by schema and table.
            "select * from public.products p join order_items on product_id = public.products.price" to
                "ORDER_ITEMS(PRODUCT_ID) -> PRODUCTS(PRICE) UNBACKED",
            "SELECT * FROM products p JOIN order_items i ON p.price = i.order_id" to "PRODUCTS(PRICE) -> ORDER_ITEMS(ORDER_ID) TO_INDEX",
            // A repeated condition is suggested once.
            "SELECT * FROM orders o JOIN order_items i ON i.order_id = o.id WHERE o.id = i.order_id" to
                "ORDER_ITEMS(ORDER_ID) -> ORDERS(ID) TO_UNIQUE_KEY",
            // One table, expressions, calls, strings, comments, unknown tables and garbage give nothing.
            "SELECT * FROM orders o JOIN order_items i ON o.id = o.customer_id OR o.id + 1 = i.order_id OR o.id = abs(i.order_id)" to "",
            "SELECT 'o.id = i.order_id' FROM orders o, order_items i -- o.id = i.order_id\n /* o.id = i.order_id */" to "",
            "SELECT * FROM nope n JOIN orders o ON n.id = o.id" to "",
            "((( = ) FROM JOIN ON . =" to "",
        )
        // The SQL is passed as the assertion message, so a failure names the statement that gave
        // the wrong result.
        cases.forEach { (sql, expected) -> assertEquals(expected, parser.parse(sql).joinToString("; ") { "$it ${it.status}" }, sql) }
    }
}
