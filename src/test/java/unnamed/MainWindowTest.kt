package unnamed

import javafx.scene.control.TabPane
import javafx.scene.control.TreeTableView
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
    fun `the program opens its window on the database of its url`() {
        TestDb.create("main")
        FxToolkit.registerPrimaryStage()
        FxToolkit.setupApplication(ProgramApp::class.java, "--url=" + TestDb.url("main"))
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
    }
}
