package unnamed

import javafx.concurrent.Task
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.DialogEvent
import javafx.scene.control.Separator
import javafx.scene.control.Spinner
import javafx.scene.control.SplitPane
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.ToolBar
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.controlsfx.control.action.Action

// Dialog that edits a data source's SQL text or Query Builder query, with a result preview under the
// editor and the sources panel around it. Child sources open in nested dialogs of the same kind.
class SourceQueryDialog(
	private val host: WorkspaceHost,
	private val source: DataSource,
	// Whether the source was just created; such a source left empty is discarded when the dialog closes.
	private val isNew: Boolean,
	private val dbId: String,
	private val executor: BackgroundExecutor,
) : BaseDialog(host), BuilderHost, WorkspaceHost {

	private companion object

	// Sources saved in child dialogs, and renames made here or in child dialogs.
	val addedSources: MutableSet<DataSource> = LinkedHashSet()
	val renames: MutableList<Pair<String, String>> = ArrayList()

	private val mode: BindingTarget = source.bindingTarget

	private val containerSpace = source.containerSpace
	private val resultView = ResultView()

	// The row cap applied to queries run from this dialog.
	private val rowLimitSpinner: Spinner<Int> = Spinner(1, 1_000_000, source.rowLimit)
	private val sqlEditor = SqlEditor(LanguageKind.SQL)

	/**
	 * The query is taken from the source if it has one, otherwise computed on the executor from
	 * the source's name; other modes get no builder or builder pane.
	 */
	private val builder = if (mode == BindingTarget.BUILDER) (source.builderQuery() ?: executor.compute { source.effectiveBuilder(source.name) }) else null
	private val builderPane = builder?.let { QueryBuilderPane(this, it) }

	// This dialog's level followed by the levels of the dialogs it was opened from.
	private val levels: List<NodeFlag> = listOf(NodeFlag(source, isNew)) + ((host as? SourceQueryDialog)?.levels ?: emptyList())

	private val layout = SourcesPane(containerSpace, MultiUnitStep(source, isNew, levels.drop(1)), executor, ::badgesOf, { source -> openChildDialog(source, true) }, { source -> openChildDialog(source, false) }, null, ::sourceRenamed, { childChanged = true })

	// The source's text and row limit when the dialog opened.
	private val initialText = source.text
	private val initialRows = source.rowLimit

	// The result last loaded into the preview, and the query text it was loaded for.
	var loadedResult: QueryState? = null
		private set
	private var loadedText: String? = null

	// Whether closing this dialog saved the source.
	var changed = false
		private set

	// Whether a source was changed through the sources panel or in a child dialog.
	var childChanged = false
		private set

	private var runningTask: Task<*>? = null

	// Incremented on every run and cancel, so the result of an outdated run is ignored.
	private var loadingRunId: Int = 0

	init {
		// Any other binding target fails construction here, before the dialog is shown or any
		// handler is registered.
		require(mode == BindingTarget.SQL || mode == BindingTarget.BUILDER) {
			"a data source dialog edits SQL text or a Query Builder query, and source '${source.name}' is of the kind ${mode.kind()}"
		}
		headerText = rx.format(if (mode == BindingTarget.BUILDER) "header.builder.text" else "header.sql.text", source.name)
		source.parent?.let { parent -> headerDescription = rx.format("header.child.description.text", parent.name) }
		addEventHandler(DialogEvent.DIALOG_SHOWN) {
			if (currentSql().isNotEmpty()) runQuery()
		}
		addEventHandler(DialogEvent.DIALOG_HIDDEN) {
			// Bumping the counter first makes a result that arrives after closing fail the run-id
			// check in runQuery.
			loadingRunId += 1
			runningTask?.cancel()
			// A result loaded for other text than the source now holds is stale.
			if (loadedText != source.text.trim()) loadedResult = null
			if (mode == BindingTarget.BUILDER) {
				updateBuilderState()
			} else if (isNew && !changed) {
				discardSource()
			}
			// Only runs when apply or updateBuilderState set changed, which happens after the save
			// on the executor.
			if (changed) executor.refresh(source)
		}
	}

	override val workspace: Workspace get() = host.workspace

	override val dialog: WorkspaceHost get() = this

	override fun createContentPane(): Node {
		rowLimitSpinner.id = "rowsSpinner"
		rowLimitSpinner.isEditable = true
		rowLimitSpinner.prefWidth = 95.0

		val left = VBox()
		val toolBar = ToolBar()
		val editorArea: Node
		val resultArea: Node
		if (builderPane != null) {
			toolBar.items.addAll(builderPane.sourcesButton(), builderPane.columnsButton(), builderPane.actions().button("groupBy"), Separator())
			editorArea = builderPane
			// In builder mode the SQL tab is a read-only preview of the built query.
			sqlEditor.isEditable = false
			sqlEditor.text = builderPane.currentText() ?: ""
			resultArea = TabPane(Tab(rx.format("resultTab.text"), resultView).apply { isClosable = false }, Tab(rx.format("sqlTab.text"), sqlEditor).apply { isClosable = false })
		} else {
			sqlEditor.id = "sqlEditor"
			EditorStyler.style(sqlEditor, dbId)
			sqlEditor.text = source.text
			editorArea = sqlEditor
			resultArea = resultView
		}
		val runButton = rx.button("run") { runQuery() }
		toolBar.items.addAll(runButton, rx.button("stop") { cancelRun() }, Separator())

		toolBar.items.addAll(rx.labeled("rowLimit", rowLimitSpinner), rowLimitSpinner)
		VBox.setVgrow(editorArea, Priority.ALWAYS)

		left.children.addAll(toolBar, editorArea)

		val split = SplitPane(left, resultArea).apply {
			orientation = Orientation.VERTICAL
			setDividerPositions(0.58)
		}
		return layout.wrapInSplit(split, 1240.0, 720.0)
	}

	override fun createButtons() {
		if (mode == BindingTarget.SQL) {
			addOkButton()
			addCancelButton()
		} else {
			addCloseButton()
		}
	}

	override fun apply(): DialogResult {
		if (mode != BindingTarget.SQL) return DialogResult.CLOSE
		val resolved = sqlEditor.text.trim()
		// A new source closed without text is not saved.
		if (isNew && resolved.isEmpty()) return DialogResult.CLOSE
		// Only plain SQL is accepted; the error names the leading word of the refused text.
		if (SqlLineParser.parse(resolved) != BindingTarget.SQL) {
			// For text starting with whitespace this is empty, but resolved is trimmed so it never
			// does.
			val keyword = resolved.takeWhile { !it.isWhitespace() }
			showError("directiveRefused", args = listOf(keyword, source.name))
			return DialogResult.DO_NOT_CLOSE
		}
		executor.compute { saveSource(source, resolved, rowLimitSpinner.value) }
		changed = true
		return DialogResult.CLOSE
	}

	override fun createActions(): List<Action> = listOf(rx.action("run") { runQuery() })

	// Shows the builder's current query in the SQL tab.
	override fun resetSql() {
		sqlEditor.text = builderPane?.currentText() ?: ""
	}

	// The query to run: the builder's SQL in builder mode, otherwise the editor text.
	private fun currentSql(): String = (if (builderPane != null) builderPane.currentText() ?: "" else sqlEditor.text).trim()

	private fun runQuery() {
		// The accelerator runs while a typed row limit is still uncommitted in the spinner's editor.
		rowLimitSpinner.editor.text.toIntOrNull()?.let { rowLimitSpinner.valueFactory.value = it }
		val sql = currentSql()
		if (sql.isEmpty()) {
			resultView.showStatusKey("empty")
			return
		}
		runningTask?.cancel()
		// Cancelling alone is not enough: a callback already queued would still carry the old id,
		// so the counter decides which result is shown.
		loadingRunId += 1
		val runId = loadingRunId
		resultView.showRunning()
		// The sql captured here is recorded as loadedText, so the stale check on close compares
		// against the text that was actually run.
		resolveReference(source, sql, executor) { result -> if (runId == loadingRunId) showResult(sql, result) }
	}

	// Shows the columns of a query run, then loads its rows in the background.
	private fun showResult(sql: String, result: ResolvedQuery) {
		layout.clearPendingSelection()
		when (val outcome = result.binding) {
			is NamedSource -> resultView.showResultMessage(outcome)
			is TextItem -> resultView.showStatusKey("refused")
			is RequestWithRows -> {
				resultView.showBoundValues(outcome.rows.map { (name, value) -> ColumnEntry(name, value, result.sourceFor(name)) })
				runningTask = executor.loadRows(outcome.request, rowLimitSpinner.value, resultView.model, { rows ->
					resultView.showLoaded()
					val loaded = QueryState.from(rows)
					loadedResult = loaded
					loadedText = sql
					layout.setPendingSelection(source, TreeItemUtils.buildPairs(loaded))
				}, { e -> resultView.showError(e) })
			}
		}
	}

	// Stops the running query; the counter makes a late result be ignored.
	private fun cancelRun() {
		loadingRunId += 1
		runningTask?.cancel()
	}

	// Discards the source if it is still listed among its siblings.
	private fun discardSource() {
		// Top-level sources are looked up in the container space's children, child sources in
		// their parent's.
		val siblings = source.parent?.children ?: containerSpace.sources
		if (source in siblings) {
			executor.compute { NameValidator.delete(source) }
		}
	}

	// Saves the builder's query when the dialog closes; a new source with nothing depicted is discarded instead.
	private fun updateBuilderState() {
		val builder = builder ?: return
		if (builder.depicts.isEmpty() && isNew) {
			discardSource()
			return
		}
		executor.compute { saveSource(source, rowLimit = rowLimitSpinner.value) }
		// Saving always happens, but changed is true only for a new source or when text or row
		// limit differ from the values at opening.
		changed = isNew || source.text != initialText || source.rowLimit != initialRows
	}

	private fun openChildDialog(source: DataSource, emptyAllowed: Boolean) {
		// The child's isNew is emptyAllowed, so a child opened as new is discarded on close if
		// left empty.
		val childDialog = SourceQueryDialog(this, source, emptyAllowed, dbId, executor)
		childDialog.showDialog()
		// Called after showDialog returns, so the child's sets and renames are final by the time
		// they are merged upward.
		addedSources.addAll(childDialog.addedSources)
		if (childDialog.changed) addedSources.add(source)
		for ((oldName, newName) in childDialog.renames) sourceRenamed(oldName, newName)
		// Renames made in a child are replayed through sourceRenamed, so they are recorded here
		// and also rewrite this dialog's SQL text.
		childChanged = childChanged || childDialog.childChanged
	}

	// Records a rename and, for SQL text, rewrites the references to the old name.
	private fun sourceRenamed(oldName: String, newName: String) {
		renames += oldName to newName
		if (mode != BindingTarget.SQL) return

		val text = sqlEditor.text
		// The editor text is reassigned only when the rewrite changed it.
		val rewritten = NameValidator.replace(text, oldName, newName)
		if (rewritten != text) sqlEditor.text = rewritten
	}

	// Names starting with "{{" that appear in the current query get the query badge.
	private fun badgesOf(name: String): List<String> =
		listOf(rx.format("badgeQuery.text")).takeIf { name.startsWith("{{") && currentSql().contains(name) } ?: emptyList()
}
