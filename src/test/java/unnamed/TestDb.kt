/*
 * Builds named in-memory H2 databases seeded with a small shop, then wraps them in the program's
 * connector, project and workspace for tests. create wipes and refills a database through plain
 * JDBC, then returns a connector to it. project reads the schema through an envoy opened on that
 * connector, and workspace chains the two. showDashboard mounts a dashboard view on the TestFX
 * primary stage and waits for the FX thread before handing the view back.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import java.sql.DriverManager
import javafx.scene.Scene
import javafx.scene.layout.BorderPane
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** An H2 database in memory with a small shop, reached through the program's own connector. */
object TestDb {
    /**
     * The customers comment holds both the word the tree tests find with comment search and the
     * #master tag they find with tag search.
     */
    val SHOP = listOf(
        "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, city VARCHAR(40))",
        "COMMENT ON TABLE customers IS 'People who buy #master'",
        "CREATE TABLE products (id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(8,2))",
        "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT REFERENCES customers(id), placed DATE)",
        "CREATE TABLE order_items (order_id INT, product_id INT, quantity INT)",
        "CREATE INDEX order_items_order ON order_items(order_id)",
        "INSERT INTO customers VALUES (1, 'Ada', 'London'), (2, 'Grace', 'New York'), (3, 'Linus', 'Helsinki')",
        "INSERT INTO products VALUES (1, 'Tea', 3.50), (2, 'Coffee', 4.20), (3, 'Cake', 2.80)",
        "INSERT INTO orders VALUES (1, 1, DATE '2026-01-05'), (2, 2, DATE '2026-02-11'), (3, 1, DATE '2026-03-02')",
        "INSERT INTO order_items VALUES (1, 1, 2), (1, 3, 1), (2, 2, 5), (3, 1, 1), (3, 2, 2)",
    )

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the connector from create still sees the data once the seeding connection is closed.
     */
    fun url(name: String) = "jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1"

    /** A fresh database [name] holding [statements]; its connector. */
    fun create(name: String, statements: List<String> = SHOP): JdbcConnector {
        // DROP ALL OBJECTS empties a database of the same name left by an earlier call in this
        // JVM, so each call starts from the same state.
        DriverManager.getConnection(url(name)).use { c ->
            c.createStatement().use { s ->
                s.execute("DROP ALL OBJECTS")
                statements.forEach(s::execute)
            }
        }
        return JdbcConnector(url(name), null, null)
    }

    fun project(connector: JdbcConnector): Project {
        val envoy = connector.startEnvoy("test")
        // The whole project is read from the envoy's connection before the envoy is closed.
        return ProjectReader.read(envoy.connection).also { envoy.close() }
    }

    /** Shows the dashboard [space] of [workspace] as the program's Dashboard tab does; its view. */
    fun showDashboard(workspace: Workspace, space: ContainerSpace): BorderPane {
        // lateinit because the view is only assigned inside the setupStage callback, which runs on
        // the FX thread.
        lateinit var view: BorderPane
        FxToolkit.registerPrimaryStage()
        FxToolkit.setupStage { stage ->
            view = dashboardView(workspace, space)
            stage.scene = Scene(view, 900.0, 600.0)
            workspace.window = stage
            stage.show()
        }
        // Lets pending FX events run, so the returned view has been laid out and shown.
        WaitForAsyncUtils.waitForFxEvents()
        return view
    }

    /** A workspace over a fresh shop database [name]. */
    fun workspace(name: String, executedSelects: String? = null): Workspace {
        val connector = create(name)
        return Workspace(connector, project(connector), executedSelects)
    }
}
