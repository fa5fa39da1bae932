/*
 * Edits one container: its title, or the dashboard name when the container is the dashboard's
 * root; its data source; and, for a ColumnNode, a maximum copy count. The content pane places the
 * form from buildForm beside the source selector's preview pane. DataPanel holds the chosen source
 * and reports source renames back through sourceRenamed. On OK, apply compares the chosen source
 * with the one captured at construction and asks for confirmation when NameValidator reports
 * conflicting charts. It then commits the spinner and hands applyChanges to the background
 * executor.
 */
package unnamed

import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.DialogEvent
import javafx.scene.control.Spinner
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.util.StringConverter

class ContainerEditDialog(
    private val owner: WorkspaceHost,
    private val container: ContainerItem,
    private val dbId: String,
    private val executor: BackgroundExecutor,
) : BaseDialog(owner), WorkspaceHost {

    /**
     * Non-null only for a ColumnNode, and that alone decides whether the copy spinner exists.
     */
    private val table: ColumnNode? = container as? ColumnNode
    private val folder = container.dashboard
    /**
     * An identity check: the dialog edits the dashboard itself only when the container is the very
     * root object of its dashboard.
     */
    private val isDashboard = container === folder.root

    private val titleField = TextField(container.title ?: "")
    private val nameField = TextField(folder.getName())
    /**
     * Ranges from 1 to Int.MAX_VALUE and starts at the column's current copyLimit; it is null for
     * other containers, so every use is null-safe.
     */
    private val maxSpinner = table?.let { Spinner<Int>(1, Int.MAX_VALUE, it.copyLimit()) }
    /**
     * These snapshots are taken before any edit, so apply and applyChanges can compare the edited
     * values against them.
     */
    private val originalMax = maxSpinner?.value
    private val originalSource = container.dataSource

    private val sourceSelector = DataPanel(
        this,
        container,
        dbId,
        executor,
        false,
        { _ -> emptyList<String>() },
        { _ -> },
        { _, _ -> },
        { },
        ::sourceRenamed,
    )

    private val previewPane = sourceSelector.resultPane

    init {
        // Picks the resource keys; for example, a non-root ColumnNode gives "title.table.text".
        val kind = if (isDashboard) "dashboard" else if (table != null) "table" else "pane"
        title = rx.format("title.$kind.text")
        headerText = if (isDashboard) {
            rx.format("header.$kind.text", folder.getName())
        } else {
            rx.format("header.$kind.text", container.name)
        }
        headerDescription = rx.format("header.$kind.description.text")
        // The preview is pointed at the selected source only once the dialog is on screen.
        addEventHandler(DialogEvent.DIALOG_SHOWN) {
            sourceSelector.selected?.let { sourceSelector.resultPane.setCurrentSource(it) }
        }
    }

    override val workspace: Workspace get() = owner.workspace

    /** Returns the sources the source dialogs added or changed. */
    fun changedSources(): Set<DataSource> = sourceSelector.addedSources

    /** Whether any source was added, renamed or deleted. */
    fun schemaChanged() = sourceSelector.isSourcesChanged

    override fun createContentPane(): Node {
        titleField.id = "titleField"
        nameField.id = "dashboardNameField"
        previewPane.setPrefSize(260.0, 420.0)
        return previewPane.wrapInSplit(buildForm(), 760.0, 440.0)
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        val chosen = sourceSelector.selected
        // A reference comparison, so any other object counts as a change, and so does clearing a
        // source that was set.
        val changed = chosen !== originalSource
        val affected = if (changed) NameValidator.conflictsFor(container, chosen) else emptyList()
        // When the user declines, the dialog stays open so another source can be picked.
        if (affected.isNotEmpty() && !confirmCutOff(chosen, affected)) {
            return DialogResult.DO_NOT_CLOSE
        }
        // Makes text typed but not yet committed count before the value is read in applyChanges.
        maxSpinner?.commitValue()
        executor.compute { applyChanges(chosen, changed) }
        return DialogResult.CLOSE
    }

    /** Asks the user to confirm the cut-off of the affected items. */
    private fun confirmCutOff(chosen: DataSource?, affected: List<ChartModel>): Boolean {
        return rx.confirm(
            dialogPane.getScene(),
            cutOffMessage(chosen, affected),
            rx.format("cutOffQuestion.ok.text"),
        )
    }

    /** Formats the cut-off warning for a source or no-source choice. */
    fun cutOffMessage(chosen: DataSource?, affected: List<ChartModel>): String {
        val names = affected.joinToString { it.name }
        return if (chosen == null) {
            rx.format("cutOffQuestion.none.text", names)
        } else {
            rx.format("cutOffQuestion.text", chosen.title, names)
        }
    }

    private fun buildForm(): Node {
        val grid = GridPane().apply {
            hgap = 8.0
            vgap = 10.0
            padding = Insets(0.0, 0.0, 0.0, 10.0)
            // USE_PREF_SIZE keeps the label column at its preferred width, while the field column
            // takes any extra width.
            columnConstraints.addAll(
                    ColumnConstraints().apply { minWidth = Double.NEGATIVE_INFINITY },
                    ColumnConstraints().apply { hgrow = Priority.ALWAYS },
            )
        }
        var row = 0
        if (isDashboard) {
            grid.addRow(row++, rx.label("dashboardName", nameField), nameField)
        } else {
            grid.addRow(row++, rx.label("containerTitle", titleField), titleField)
        }
        grid.addRow(row++, rx.label("dataSource", sourceSelector.sourceCombo), sourceSelector.row)
        maxSpinner?.let { spinner ->
            spinner.id = "maxSpinner"
            spinner.isEditable = true
            spinner.valueFactory.converter = createSpinnerConverter(spinner)
            spinner.prefWidth = 110.0
            // The row counter is not advanced because this is the last row.
            grid.addRow(row, rx.label("maxCopies", spinner), spinner)
        }
        return grid
    }

    private fun createSpinnerConverter(spinner: Spinner<Int>) = object : StringConverter<Int>() {
        override fun toString(value: Int?): String = value?.toString() ?: ""
        // Blank, non-numeric or below-1 text keeps the current value: with 5 shown, "0" or "abc"
        // leave 5, while " 7 " gives 7.
        override fun fromString(value: String?): Int {
            val parsed = value?.trim()?.toIntOrNull()
            return if (parsed != null && parsed >= 1) parsed else spinner.value
        }
    }

    /** Updates the title field after the data source is renamed. */
    private fun sourceRenamed(old: String, newName: String) {
        titleField.text = NameValidator.replace(titleField.text, old, newName)
    }

    private fun applyChanges(chosen: DataSource?, changed: Boolean) {
        // The dashboard root gets a null title because its form shows the name field instead.
        val newTitle = if (isDashboard) null else titleField.text
        // Null when unchanged: an original of 5 with 5 still set gives null, while 8 gives 8.
        // originalMax is null only when there is no spinner.
        val newMax = maxSpinner?.value?.takeIf { originalMax == null || it != originalMax }
        ContainerUpdater.update(container, newTitle, chosen, newMax)
        if (chosen == null && changed) ChartRefresher.refresh(container as ChartModel)
        if (isDashboard) {
            val newName = nameField.text.trim()
            // A blank or whitespace-only name leaves the dashboard name as it was.
            if (newName.isNotEmpty()) folder.rename(newName)
        }
    }
}
