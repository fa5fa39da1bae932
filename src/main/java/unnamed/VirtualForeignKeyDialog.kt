package unnamed

import com.wisecoders.dbschema.schema.VirtualForeignKeySuggestion
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressBar
import javafx.scene.layout.GridPane
import org.apache.logging.log4j.LogManager

/**
 * Detects virtual foreign keys: runs the SQL that lists the statements the database has run
 * (the workspace's setting) with [VirtualForeignKeyTask], and lists the foreign
 * keys their joins suggest, strongest first.
 */
class VirtualForeignKeyDialog(override val workspace: Workspace) : BaseDialog(workspace), WorkspaceHost {

    private val detectButton: Button = rx.button("detect") { detect() }
    private val suggestionList = ListView<VirtualForeignKeySuggestion>().apply {
        id = "suggestionList"
        prefHeight = 260.0
        setCellFactory { SuggestionCell() }
    }
    private val notification = Label().apply {
        id = "notification"
        styleClass += "notification"
        isVisible = false
        // Unmanaged while hidden, so the empty notification line takes no space.
        isManaged = false
    }
    private val statusLabel = Label().apply { id = "statusLabel" }
    private val progress = ProgressBar().apply {
        isVisible = false
        prefWidth = 120.0
    }

    init {
        title = rx.text("title.text")
        headerText = rx.text("title.text")
        headerDescription = rx.text("description.text")
    }

    override fun createContentPane(): Node {
        val grid = withPadding(withGaps(withColumns(GridPane(), -2, -1, -2)))
        placeNode(grid, detectButton, "2,0,r,t")
        placeNode(grid, notification, "0,1,2,1,f,c")
        placeNode(grid, rx.labelFor("suggestions", suggestionList), "0,2,l,t")
        placeNode(grid, suggestionList, "1,2,2,2,f,f")
        placeNode(grid, statusLabel, "0,3,1,3,f,c")
        placeNode(grid, progress, "2,3,r,c")
        setInitFocusedNode(detectButton)
        return grid
    }

    override fun createButtons() {
        addCloseButton()
    }

    /** Starts the detection on a daemon thread; without a connection it shows an error instead. */
    fun detect() {
        // Each error returns before any state changes, so Detect stays enabled.
        val connector = workspace.connector() ?: return showError("noConnection")
        // A blank setting counts as no SQL.
        val sql = workspace.executedSelectsSql?.takeIf { it.isNotBlank() } ?: return showError("noSql")
        val task = VirtualForeignKeyTask(connector, sql, this)
        // Stays disabled until [reset], so only one detection runs at a time from this dialog.
        detectButton.isDisable = true
        notification.isVisible = false
        notification.isManaged = false
        suggestionList.items.clear()
        // Bound while the task runs. [reset] unbinds before setting the text, because a bound
        // JavaFX property refuses a direct set.
        statusLabel.textProperty().bind(task.messageProperty())
        progress.isVisible = true
        // A daemon thread, so a running detection does not keep the application from exiting.
        Thread(task, "Detect virtual foreign keys").apply { isDaemon = true }.start()
    }

    /** Shows [text] on the notification line above the suggestions. */
    fun showNotificationPane(text: String) {
        notification.text = text
        notification.isVisible = true
        notification.isManaged = true
    }

    /** Lists the suggestions in the order given and ends the run. */
    fun showSuggestions(list: List<VirtualForeignKeySuggestion>) {
        suggestionList.items.setAll(list)
        // [reset] clears the status text, so the count is set after it.
        reset()
        statusLabel.text = rx.text("found.text", suggestionList.items.size)
    }

    /** Ends the running state: Detect can be pressed again. */
    fun reset() {
        detectButton.isDisable = false
        statusLabel.textProperty().unbind()
        statusLabel.text = ""
        progress.isVisible = false
    }

    /** A suggestion with its status. */
    private inner class SuggestionCell : ListCell<VirtualForeignKeySuggestion>() {
        override fun updateItem(item: VirtualForeignKeySuggestion?, empty: Boolean) {
            super.updateItem(item, empty)
            // Cells are reused, so an empty cell must clear its text or it would show an old
            // suggestion.
            text = if (empty || item == null) null else rx.text("suggestion.text", item, rx.text("status.${item.status}.text"))
        }
    }

    companion object {
        val log = CanvasLog(LogManager.getLogger(LoggerNames.nameOf(Companion::class.java)))
    }
}
