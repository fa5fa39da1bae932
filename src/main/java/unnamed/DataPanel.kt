package unnamed

import javafx.beans.binding.Bindings
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region.USE_PREF_SIZE

/**
 * One complete source-picker control — the combo plus the edit button —
 * wired to a [SourcesPane] listing the same sources.
 *
 * Selecting a source runs its stored query, [showSource] runs it on
 * demand, and [applyResult] adopts a result that was loaded elsewhere.
 */
class DataPanel(
    private val host: WorkspaceHost,
    private val dataModel: ChartModel,
    private val dbId: String,
    private val executor: BackgroundExecutor,
    private val restoreOnEmpty: Boolean,
    badges: (String) -> List<String>,
    private val onSelected: (BiDataSource?) -> Unit,
    private val onApplied: (LoadedQuery, BiDataSource) -> Unit,
    private val onCleared: () -> Unit,
    private val onRename: (String, String) -> Unit,
) {
    private val bundle = LocalizedStrings(DataPanel::class, this)
    private val repository = dataModel.dashboard
    private val defaultSource = dataModel.dataSource

    /** The source combo, for the caller's layout. */
    val sourceCombo = ComboBox<BiDataSource>()

    private val editButton = bundle.button("editSource", ::editSelected)

    /** The pane listing the sources. */
    internal val resultPane = SourcesPane(
        repository,
        SingleUnitStep(dataModel),
        executor,
        badges,
        ::openNewSource,
        ::editSource,
        ::selectSource,
        onRename,
        ::sourcesRenamedOrDeleted,
    )

    /** Sources the source dialogs added or changed. */
    val addedSources = mutableSetOf<BiDataSource>()

    /** True once any source was added, renamed, or deleted. */
    var isSourcesChanged = false
        private set

    private var pendingSource: BiDataSource? = null

    /** The selected source, or null for "(no source)". */
    val selected: BiDataSource? get() = sourceCombo.value

    /** The combo and edit button as one row. */
    val row = HBox(8.0, sourceCombo, editButton).apply {
        alignment = Pos.CENTER_LEFT
    }

    init {
        sourceCombo.id = "sourceCombo"
        sourceCombo.promptText = bundle.getString("noSource.text")
        ComboBoxConfigurer.configure(sourceCombo)
        // A zero minimum and unbounded maximum let the combo shrink or take all the width the row
        // leaves to it.
        sourceCombo.minWidth = 0.0
        sourceCombo.maxWidth = Double.MAX_VALUE
        HBox.setHgrow(sourceCombo, Priority.ALWAYS)
        editButton.minWidth = USE_PREF_SIZE
        editButton.disableProperty().bind(
            Bindings.createBooleanBinding({ !isEditable() }, sourceCombo.valueProperty())
        )

        /* The edit button is shown only while a source is selected. */
        editButton.visibleProperty().bind(sourceCombo.valueProperty().isNotNull)
        // Tying managed to visible means the hidden button takes no space, so the combo fills the
        // row.
        editButton.managedProperty().bind(editButton.visibleProperty())

        // The list is filled and the default chosen before the listener is added, so building the
        // panel runs no query.
        refreshSources()
        sourceCombo.value = defaultSource
        // From here on, every change of selection updates the pane, notifies the caller and may
        // run the new source's query.
        sourceCombo.valueProperty().addListener { _, old, new -> onSourceChanged(old, new) }
    }

    /**
     * Run [source]'s stored query and view what it returns.
     */
    fun showSource(source: BiDataSource) {
        // A source with no stored query text runs nothing.
        val text = QueryTextUtils.queryOf(source) ?: return
        resolveReference(source, text, executor) { r -> onDialogResult(source, r) }
    }

    /**
     * Adopt [applied] as [source]'s result.
     */
    fun applyResult(applied: LoadedQuery, source: BiDataSource) {
        // Setting this first means a later selection of this same source neither clears the result
        // nor reruns its query.
        pendingSource = source
        resultPane.setPendingSelection(source, TreeItemUtils.buildPairs(applied))
        onApplied(applied, source)
    }

    /** Clear the pending result. */
    private fun clearPending() {
        pendingSource = null
        resultPane.clearPendingSelection()
        onCleared()
    }

    /** Refill the drop-down while keeping the current selection. */
    private fun refreshSources() {
        val current = sourceCombo.value
        sourceCombo.items.setAll(listOf(null) + NameValidator.availableSources(repository, dataModel))
        // Passing through null makes a change event fire even when the same source is set again,
        // so listeners see the reselection.
        sourceCombo.value = null
        sourceCombo.value = when {
            current == null -> null
            sourceCombo.items.contains(current) -> current
            // The default source stays selected while it is still in the workspace, even when the
            // available list leaves it out.
            current === defaultSource && repository.allSources.contains(current) -> current
            else -> null
        }
    }

    /**
     * Reset only when the pending source itself is no longer in the
     * workspace.
     */
    private fun sourcesRenamedOrDeleted() {
        isSourcesChanged = true
        // A pending result whose source still exists is kept, even after other sources were
        // renamed or deleted.
        pendingSource?.let { source ->
            if (!repository.allSources.contains(source)) {
                clearPending()
            }
        }
        refreshSources()
    }

    /** Open the dialog for a new source. */
    private fun openNewSource(source: BiDataSource) {
        showSourceDialog(source, true)
        refreshSources()
        resultPane.rebuildTree()
    }

    /** Open the dialog to edit [source]. */
    private fun editSource(source: BiDataSource) {
        showSourceDialog(source, false)
        refreshSources()
        resultPane.rebuildTree()
    }

    private fun selectSource(source: BiDataSource) { sourceCombo.value = source }

    private fun editSelected() { sourceCombo.value?.let(::editSource) }

    /** Only SQL and builder sources can be edited. */
    private fun isEditable(): Boolean {
        val target = sourceCombo.value?.bindingTarget
        return target == BindingTarget.SQL || target == BindingTarget.BUILDER
    }

    private fun onSourceChanged(old: BiDataSource?, new: BiDataSource?) {
        resultPane.setCurrentSource(new)
        onSelected(new)
        // Clearing to "(no source)" or reselecting the pending source keeps the current result and
        // runs nothing.
        if (new != null && new !== pendingSource) {
            clearPending()
            showSource(new)
        }
    }

    private fun onResultEvent(source: BiDataSource, result: ResolveOutcome) {
        // A result for a source the user has since left, or any outcome other than found, is
        // dropped.
        if (result is OutcomeFound && sourceCombo.value === source) {
            applyResult(LoadedQuery.from(result.payload), source)
        }
    }

    private fun onDialogResult(source: BiDataSource, result: ResolvedQuery) {
        // A dialog outcome without rows starts no load.
        val loaded = (result.binding as? RequestWithRows) ?: return
        executor.execute(source, loaded, source.rowLimit) { outcome -> onResultEvent(source, outcome) }
    }

    /**
     * The source-query dialog, shared by editing and new sources.
     */
    private fun showSourceDialog(source: BiDataSource, restore: Boolean) {
        val dialog = SourceQueryDialog(host, source, restore, dbId, executor)
        dialog.showDialog()

        // Additions and renames are recorded even when the dialog was cancelled with nothing
        // selected.
        addedSources += dialog.addedSources
        dialog.renames.forEach { (old, new) -> onRename(old, new) }

        if (dialog.childChanged) {
            sourcesRenamedOrDeleted()
        }

        if (dialog.changed) {
            addedSources += source
        }

        /*
         * With nothing selected, fall back to the pending source when
         * restoring is enabled.
         */
        val current = sourceCombo.value ?: pendingSource?.takeIf { restoreOnEmpty } ?: return
        val loaded = dialog.loadedResult
        when {
            /*
             * A committed edit of the current source: adopt what the
             * dialog loaded.
             */
            dialog.changed && source === current && loaded != null ->
                applyResult(loaded, source)
            (dialog.changed && source === current) || current in dialog.addedSources -> {
                clearPending()
                showSource(current)
            }
        }
    }
}
