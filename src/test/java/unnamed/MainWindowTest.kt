/*
 * Starts the whole program on a new test database and a temporary scripts folder, then checks its
 * tabs, title bar, structure tree and both tree filters.
 */
package unnamed

import javafx.scene.control.TabPane
import javafx.scene.control.TreeTableView
import javafx.scene.control.TreeView
import java.io.File
import org.junit.jupiter.api.io.TempDir
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

class MainWindowTest : FxRobot() {

    @AfterEach
    fun close() = FxToolkit.cleanupStages()

    @Test
    fun `the program opens its window on the database of its url`(@TempDir scripts: File) {
        File(scripts, "a.sql").writeText("select 1")
        // Only b.sql holds the word customers, and neither file name does, so the filter below is
        // expected to find the file by its text.
        File(scripts, "b.sql").writeText("select name from customers")
        TestDb.create("main")
        // A fresh stage: the title bar sets the style of a stage that was never shown.
        FxToolkit.registerStage { Stage() }
        // The arguments point at the test database and at the folder just filled.
        FxToolkit.setupApplication(ProgramApp::class.java, "--url=" + TestDb.url("main"), "--scripts=$scripts")
        WaitForAsyncUtils.waitForFxEvents()
        val tabs = lookup(".tab-pane").queryAs(TabPane::class.java)
        assertEquals(listOf("Structure", "Scripts", "Dashboard"), tabs.tabs.map { it.text })
        assertNotNull(lookup("#title-bar").query())
        val tree = lookup("#structureTree").queryAs(TreeTableView::class.java)
        val schemas = tree.root.children.map { it.value.toString() }
        assertEquals(listOf("PUBLIC"), schemas)
        assertEquals(
            listOf("CUSTOMERS", "ORDERS", "ORDER_ITEMS", "PRODUCTS"),
            tree.root.children[0].children.map { it.value.toString() }.sorted(),
        )
        // The filter fields of both trees filter as the user types.
        clickOn("#structureFilter").write("customer_id")
        // Of the four tables, only ORDERS is expected to have a column named customer_id.
        assertEquals(listOf("ORDERS"), tree.root.children[0].children.map { it.value.toString() })
        clickOn("Scripts").clickOn("#scriptsFilter").write("customers")
        val files = lookup("#scriptsTree").queryAs(TreeView::class.java).root.children[0].children
        // Script files show under the root's first child, by name without the extension.
        assertEquals(listOf("b"), files.map { it.value.toString() })
    }
}
