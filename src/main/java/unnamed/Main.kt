/*
 * Launches the JavaFX application and builds its window from command-line settings. start opens a
 * workspace, connecting and reading the schema only when --url is given. It then builds three
 * fixed tabs: a filterable tree of the schema, a filterable file tree of the scripts folder, and a
 * dashboard canvas whose queries run through the workspace's connector. The workspace's refresh
 * and repaint callbacks drive the structure filter and the canvas.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Project
import java.io.File
import java.time.Clock
import javafx.application.Application
import javafx.beans.property.ReadOnlyStringWrapper
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextField
import javafx.scene.control.ToolBar
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.TreeTableView
import javafx.scene.control.TreeView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.stage.Stage

/**
 * Starts the program. Settings: `--url=` (a JDBC URL), `--user=`, `--password=`, `--scripts=` (a
 * folder) and `--executed-selects=` (the SQL that lists the statements the database has run).
 */
fun main(args: Array<String>) = Application.launch(ProgramApp::class.java, *args)

/** The main window: the title bar, and the Structure, Scripts and Dashboard tabs. */
class ProgramApp : Application() {

    // Texts come from ProgramApp's bundle and fall back to the shared messages. Buttons built
    // without handlers call methods on this app.
    private val strings = LocalizedStrings(ProgramApp::class, this)

    override fun start(stage: Stage) {
        // Only --key=value arguments appear here. For example, --user=sa becomes settings["user"]
        // = "sa".
        val settings = parameters.named
        val workspace = openWorkspace(settings)
        val tabs = TabPane(
            Tab(strings.text("structure.text"), structureTab(workspace)),
            Tab(strings.text("scripts.text"), scriptsTab(settings["scripts"]?.let(::File))),
            Tab(strings.text("dashboard.text"), dashboardView(workspace, ContainerSpace(strings.text("newDashboard.text")))),
        ).apply { tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE }
        stage.title = strings.text("title.text", workspace.project().dbId)
        val root = BorderPane(tabs, CustomTitleBar(stage), null, null, null)
        val scene = Scene(root, 1100.0, 720.0)
        scene.stylesheets += STYLESHEET
        scene.attachResizeOverlay()
        stage.scene = scene
        workspace.window = stage
        stage.show()
    }

    /** Connects to the database of `--url` and reads its model; without one the model is empty. */
    private fun openWorkspace(settings: Map<String, String>): Workspace {
        // Without --url there is no connector, and the executed-selects SQL comes only from the
        // setting, which may be null.
        val url = settings["url"] ?: return Workspace(null, Project(strings.text("noDatabase.text")), settings["executed-selects"])
        val connector = JdbcConnector(url, settings["user"], settings["password"])
        val project = try {
            val envoy = connector.startEnvoy("Read the model")
            try {
                // The envoy is closed only after a successful read. On failure, fail() rolls it
                // back and closes it before the error propagates.
                ProjectReader.read(envoy.connection).also { envoy.close() }
            } catch (e: Exception) {
                envoy.fail(e)
                throw e
            }
        } catch (e: Exception) {
            // Any failure to connect or read is shown to the user and replaced by an empty project
            // named after the URL, so the window still opens with a connector.
            LocalizedStrings.showError(strings, null, strings.text("connectFailed.text", url), e)
            Project(url)
        }
        // An explicit --executed-selects wins; otherwise the DBMS matching the project's database
        // id supplies its default SQL.
        return Workspace(connector, project, settings["executed-selects"] ?: Dbms.of(project.dbId).executedSelectsSql)
    }

    private fun structureTab(workspace: Workspace): Node {
        val tree = TreeTableView<TreeUnit>(UnitTreeItem(workspace.project()))
        tree.id = "structureTree"
        tree.isShowRoot = false
        tree.columnResizePolicy = TreeTableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
        tree.columns.setAll(
            column("name") { (it as? AbstractUnit)?.name ?: it.toString() },
            column("kind") { it.symbolicName },
            column("comment") { (it as? AbstractUnit)?.comment ?: "" },
        )
        val filter = TreeFilter()
        val field = TextField().apply { id = "structureFilter"; promptText = strings.text("filter.text") }
        val regex = strings.checkBox("regex", false)
        val exact = strings.checkBox("exact", false)
        val tags = strings.checkBox("tags", false)
        val comments = strings.checkBox("comments", false)
        // Copies every filter control into the TreeFilter and re-filters from the root. It runs on
        // each text or checkbox change and on each workspace refresh.
        val refresh = {
            filter.text = field.text
            filter.isRegex = regex.isSelected
            filter.isExact = exact.isSelected
            filter.isSearchTags = tags.isSelected
            filter.isSearchComments = comments.isSelected
            (tree.root as UnitTreeItem).refresh(filter, true)
        }
        field.textProperty().addListener { _, _, _ -> refresh() }
        listOf(regex, exact, tags, comments).forEach { box -> box.selectedProperty().addListener { _, _, _ -> refresh() } }
        workspace.onRefresh(refresh)
        // Called once here so the tree starts in its filtered state before any edit.
        refresh()
        HBox.setHgrow(field, Priority.ALWAYS)
        val detect = strings.button("virtualForeignKeys") { VirtualForeignKeyDialog(workspace).showDialog() }
        val bar = HBox(8.0, field, regex, exact, tags, comments, detect).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(6.0)
        }
        return BorderPane(tree, bar, null, null, null)
    }

    private fun column(key: String, value: (TreeUnit) -> String?) =
        TreeTableColumn<TreeUnit, String>(strings.text("$key.text")).apply {
            setCellValueFactory { ReadOnlyStringWrapper(it.value.value?.let(value)) }
        }

    private fun scriptsTab(folder: File?): Node {
        val tree = TreeView<FileNode?>()
        tree.id = "scriptsTree"
        tree.isShowRoot = false
        val host = TreeViewHost(tree)
        val top = FileNode()
        // The hidden top node holds the scripts folder as its only child, or nothing when
        // --scripts is absent.
        if (folder != null) top.children += FileNode(top, null, folder, true)
        val root = FileTreeItem(host, top)
        tree.root = root
        val field = TextField().apply { id = "scriptsFilter"; promptText = strings.text("filter.text") }
        // Each keystroke stores the text on the host and re-applies the filter from the root.
        field.textProperty().addListener { _, _, text ->
            host.filter = text
            root.applyFilter()
        }
        val bar = HBox(8.0, field).apply { padding = Insets(6.0) }
        HBox.setHgrow(field, Priority.ALWAYS)
        return BorderPane(tree, bar, null, null, null)
    }
}

/**
 * The dashboard [space] under its tool bar; its queries run through the workspace's connector, and
 * its layout is drawn at once.
 */
internal fun dashboardView(workspace: Workspace, space: ContainerSpace): BorderPane {
    // These strings read ProgramApp's texts but use the workspace as owner, so button methods and
    // flags resolve on the workspace.
    val strings = LocalizedStrings(ProgramApp::class, workspace)
    // The connector comes from a lambda, so the canvas reads the workspace's current connector
    // when it needs one. Each query runs through SqlWorker with the canvas's callbacks, and the
    // second callback argument is ignored.
    val canvas = DashboardCanvas(
        space,
        workspace,
        Clock.systemUTC(),
        { workspace.connector() },
        { connector, _, spec, payload, onDone, onError -> SqlWorker.run(connector, spec, payload, onDone, onError) },
    )
    workspace.onRepaint(canvas::repaint)
    val bar = ToolBar()
    DataSourceTemplate.entries.forEach { bar.items += canvas.createToolButton(it) }
    bar.items += strings.button("dashboardSettings") { canvas.openDashboardSettings() }
    // The toggle and the canvas's modified flag stay in step both ways.
    bar.items += strings.toggle("editLayout", false, false).also { it.selectedProperty().bindBidirectional(canvas.modifiedProperty) }
    // Drawn once now; later repaints come from the workspace.
    canvas.repaint()
    return BorderPane(canvas, bar, null, null, null)
}
