/*
 * Checks the filtering of the schema tree and the scripts tree by driving the real tree items
 * against a shop database and a temporary folder. The schema test refreshes a UnitTreeItem over
 * the project with a configured TreeFilter and reads the names two levels below the root. The
 * scripts test builds FileNodes over files it writes, sets the filter text on a TreeViewHost and
 * reapplies it. It then flattens what stays visible, indented by depth.
 */
package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.testfx.api.FxToolkit
import java.io.File

/** The filters of the schema tree and the scripts tree, through their real tree items. */
class TreeFilterTest {

    /**
     * Kotlin runs init blocks and property initializers in the order written, so the FX toolkit is
     * up before the tree item below is built.
     */
    init {
        FxToolkit.registerPrimaryStage()
    }

    /**
     * Every test instance re-creates the database named trees, and create drops what an earlier
     * instance left.
     */
    private val project = TestDb.project(TestDb.create("trees"))
    private val root = UnitTreeItem(project)

    /** The names shown under the root, depth first, each indented by its depth. */
    private fun shown(item: TreeItem<out Any?>, depth: Int = 0): List<String> =
        item.children.flatMap { listOf("  ".repeat(depth) + it.value.toString()) + shown(it, depth + 1) }

    /**
     * Root children are schemas and their children are tables, so tables("order") yields ORDERS
     * and ORDER_ITEMS.
     */
    private fun tables(text: String, configure: TreeFilter.() -> Unit = {}): List<String> {
        root.refresh(TreeFilter().apply { this.text = text; configure() }, true)
        return root.children.flatMap { it.children }.map { it.value.toString() }
    }

    @Test
    fun `the schema tree keeps matching units with their ancestors`() {
        assertEquals(listOf("CUSTOMERS", "ORDERS", "ORDER_ITEMS", "PRODUCTS"), tables("").sorted())
        // Any case; a table stays for a matching column.
        assertEquals(listOf("ORDERS", "ORDER_ITEMS"), tables("order").sorted())
        // customer_id names only a column of orders, so ORDERS stays for its column and no other
        // table matches.
        assertEquals(listOf("ORDERS"), tables("customer_id"))
        assertEquals(listOf("ORDERS"), tables("^ord[a-z]*s$") { isRegex = true })
        // An invalid pattern hides every table instead of failing.
        assertEquals(emptyList<String>(), tables("(") { isRegex = true })
        // Exact matching drops ORDER_ITEMS, which only contains the text orders.
        assertEquals(listOf("ORDERS"), tables("orders") { isExact = true })
        // buy appears only in the customers comment, so it matches only once comment search is on.
        assertEquals(emptyList<String>(), tables("buy"))
        assertEquals(listOf("CUSTOMERS"), tables("buy") { isSearchComments = true })
        assertEquals(listOf("CUSTOMERS"), tables("master") { isSearchTags = true })
        // The system schema of the database stays out of the tree.
        root.refresh(TreeFilter(), true)
        assertEquals(listOf("PUBLIC"), root.children.map { it.value.toString() })
    }

    @Test
    fun `the scripts tree keeps files whose path or content matches`(@TempDir dir: File) {
        File(dir, "reports").mkdir()
        File(dir, "reports/monthly-sales.sql").writeText("select * from orders")
        File(dir, "reports/notes.md").writeText("# Notes")
        File(dir, "setup.sh").writeText("createdb shop")
        // The top node holds a single child for the temporary folder, so item.children.single() is
        // that folder.
        val top = FileNode()
        top.children += FileNode(top, null, dir, true)
        val tree = TreeView<FileNode?>()
        val host = TreeViewHost(tree)
        val item = FileTreeItem(host, top)
        fun filter(text: String): List<String> {
            host.filter = text
            item.applyFilter()
            return shown(item.children.single())
        }
        // Shown names drop the extension and turn the hyphen into a space; sets are compared
        // because sibling order is not checked.
        assertEquals(setOf("reports", "  monthly sales", "  notes", "setup"), filter("").toSet())
        // Orders matches the SQL file's content in another case; reports stays as its ancestor
        // while notes drops out.
        assertEquals(listOf("reports", "  monthly sales"), filter("Orders"))
        assertEquals(listOf("setup"), filter("createdb"))
        // A matching folder shows all it holds.
        assertEquals(setOf("reports", "  monthly sales", "  notes"), filter("Reports").toSet())
        // The language comes from the extension, so .sql, .md and .sh give SQL, Markdown and Bash.
        fun language(path: String) = FileNode(top, null, File(dir, path), false).language
        assertEquals(listOf(LanguageKind.SQL, LanguageKind.Markdown, LanguageKind.Bash),
            listOf("reports/monthly-sales.sql", "reports/notes.md", "setup.sh").map(::language))
    }
}
