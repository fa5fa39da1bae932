package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.Project
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.stage.Window

/**
 * What the program works on: the connector to the database, the project read from it, the
 * executor of the dashboard's work and the modified flag. [executedSelectsSql] is the setting that
 * lists the statements the database has run.
 */
class Workspace(
    private val connector: Connector?,
    private val project: Project,
    val executedSelectsSql: String?,
) : WorkspaceHost {

    /**
     * The workspace is its own host, so code that takes a WorkspaceHost also accepts the
     * workspace.
     */
    override val workspace: Workspace get() = this

    /** The main window, owner of the workspace's dialogs. */
    var window: Window? = null

    /**
     * The flag starts false, and markModified only sets it to true.
     */
    val modifiedProperty: BooleanProperty = SimpleBooleanProperty(false)

    private val executor = WorkspaceExecutor(this)
    private val repaintListeners = mutableListOf<() -> Unit>()
    private val refreshListeners = mutableListOf<() -> Unit>()

    fun connector(): Connector? = connector

    fun project(): Project = project

    fun executor(): BackgroundExecutor = executor

    fun markModified() = modifiedProperty.set(true)

    fun onRepaint(listener: () -> Unit) {
        repaintListeners += listener
    }

    /** Asks the views of the workspace to draw again. */
    fun requestRepaint() = repaintListeners.forEach { it() }

    fun onRefresh(listener: () -> Unit) {
        refreshListeners += listener
    }

    /** Tells the views that the project changed. */
    fun refresh() = refreshListeners.forEach { it() }
}
