/*
 * Builds a JavaFX side panel that shows the model's variables, the variables of scope entries and
 * the tree of data sources with their columns, and offers actions to add, edit, rename, delete,
 * use and run sources. Changes of state (the current source, pending columns, run results, edits)
 * all end in rebuildTree, which recreates every TreeItem from the model and restores the selection
 * by identity. Action enablement is expressed as named flags registered on the bundle in init; the
 * methods marked EnabledBy are tied to them, and the flags are re-evaluated through refreshFlags
 * after each selection change and rebuild. A run result is kept per source in runStates, tagged
 * with the query texts of the source and its ancestors, so a result is ignored once any of those
 * texts changes. Mutations go through runner.compute and are then reported through the
 * onSourceChange, onRename and onDone callbacks.
 */
package unnamed

import com.wisecoders.dbschema.schema.DataType
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.SplitPane
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.util.Callback

/**
 * Pane showing the tree of data sources, variables and columns, with actions on the sources.
 */
internal class SourcesPane(
    private val model: ContainerSpace,
    private val step: ResolveStep,
    private val runner: BackgroundExecutor,
    internal val badges: (String) -> List<String>,
    private val onSourceChange: (DataSource) -> Unit,
    internal val onEdit: (DataSource) -> Unit,
    private val onUse: ((DataSource) -> Unit)?,
    private val onRename: (oldName: String, newName: String) -> Unit,
    private val onDone: () -> Unit
) : BorderPane() {

    /**
     * Supplies labels, menus, buttons and the enable flags; the flags read the tree selection, so
     * they only change when refreshFlags is called.
     */
    private val bundle: LocalizedStrings = LocalizedStrings(SourcesPane::class, this)

    private val tree = TreeView<Any>()
    private val placeholder: Label = bundle.label("noSources")
    /**
     * The source that relationOf reports as IN_USE and the only one under which pending columns
     * are shown; it starts as the single unit's data source or the multi-unit step's node.
     */
    private var current: DataSource? = when (step) {
        is SingleUnitStep -> step.unit.dataSource
        is MultiUnitStep -> step.node
    }
    /**
     * Columns to show under a source before they are cached; columnsOf uses them only while that
     * same instance is also current.
     */
    private var pending: Pair<DataSource, List<NamedValueType>>? = null
    /**
     * Last run status per source, kept until setRunState clears it; statusOf skips an entry whose
     * recorded query texts no longer match the source.
     */
    private val runStates = LinkedHashMap<DataSource, SourceBatch>()

    init {
        // Each flag is a predicate on the selected source, evaluated on refresh; the editable and
        // deletable flags are kept so they can disable the matching buttons.
        bundle.flag("flagSourceSelected") { selectedSource() != null }
        bundle.flag("flagMayParent") { selectedSource()?.let(::canAddChild) == true }
        val editable = bundle.flag("flagEditable") { selectedSource()?.let(::canEdit) == true }
        bundle.flag("flagUsable") { selectedSource()?.let(::canUse) == true }
        val deletable = bundle.flag("flagDeletable") { selectedSource()?.let(::canDelete) == true }

        id = "dataSourcesPane"

        tree.id = "sourcesTree"
        tree.isShowRoot = false
        // Each cell gets the pane, so it can reach badges, onEdit and isEditableFor.
        tree.cellFactory = Callback { _ -> ItemTreeCell(this) }

        // Context menu actions, by method name; "useForNode" only when there is a use callback.
        val itemKeys = listOf(
            if (onUse != null) "useForNode" else null,
            "editSource", "renameSource", "deleteSource"
        ).filterNotNull()

        // The submenu's items call addChildSqlSource and addChildBuilderSource, which share the
        // flagMayParent condition.
        val addChild = bundle.menu("addChild").apply {
            items += bundle.menuItems("addChildSqlSource", "addChildBuilderSource")
        }
        tree.contextMenu = ContextMenu().apply {
            items.setAll(listOf(addChild) + bundle.menuItems(*itemKeys.toTypedArray()))
            isAutoHide = true
        }
        // The flags depend only on the selection, so any selection change must re-evaluate them.
        tree.selectionModel.selectedItemProperty().addListener { _, _, _ -> bundle.refreshFlags() }

        placeholder.isWrapText = true
        // The placeholder lies over the tree in the StackPane, so it must let clicks pass through;
        // rebuildTree shows it only when the model has no sources.
        placeholder.isMouseTransparent = true
        placeholder.styleClass.add("text-muted")
        placeholder.padding = Insets(8.0)

        val scroll = StackPane(tree, placeholder)

        val buttons = HBox(
            4.0,
            bundle.button("addSource") { addSource() },
            bundle.button("deleteSelectedSource") { deleteSource() }.also { it.disableProperty().bind(deletable.not()) },
            bundle.button("editSelectedSource") { editSource() }.also { it.disableProperty().bind(editable.not()) },
        ).apply { alignment = Pos.CENTER_LEFT }

        top = bundle.labelFor("dataSources", tree)
        BorderPane.setMargin(top, Insets(0.0, 0.0, 4.0, 0.0))
        center = scroll
        bottom = buttons
        BorderPane.setMargin(buttons, Insets(4.0, 0.0, 0.0, 0.0))

        // Builds the first tree, so the pane never shows an empty root.
        rebuildTree()
    }

    fun setCurrentSource(source: DataSource?) {
        current = source
        rebuildTree()
    }

    fun wrapInSplit(bottomPane: Node, width: Double, height: Double): SplitPane {
        val split = SplitPane(this, bottomPane)
        // The divider fraction puts the pane at SIDE_WIDTH pixels; for a width of 840 it is 210 /
        // 840 = 0.25. The pane is not resized with the split, so extra space goes to bottomPane.
        split.setDividerPositions(SIDE_WIDTH / width)
        SplitPane.setResizableWithParent(this, false)
        minWidth = SIDE_WIDTH
        PaneSizing.fit(split, width, height)
        return split
    }

    /** Shows [columns] under [source] while it is the current source. */
    internal fun setPendingSelection(source: DataSource, columns: List<NamedValueType>) {
        pending = source to columns
        rebuildTree()
    }

    /** Drops the pending columns from the tree. */
    internal fun clearPendingSelection() {
        pending = null
        rebuildTree()
    }

    /**
     * Re-renders the existing cells without recreating items, unlike rebuildTree.
     */
    fun refreshTree() = tree.refresh()

    /** The model's variables, its root entry's variables and those of the scope entries, kept only when they are columns. */
    fun allColumns(): List<SeriesInfo> =
        (listOf(model.variables, model.root.variables) + ancestors().map { it.variables })
            .flatten()
            .filter { it.kind == FieldKind.COLUMN }

    /** How [source] relates to the current node: in use, in scope, available or unavailable. */
    fun relationOf(source: DataSource): QueryDefinition {
        // Identity is checked first, so the current source is IN_USE even when it would also be in
        // scope.
        if (source === current) return QueryDefinition.IN_USE
        return when (step) {
            is SingleUnitStep -> when {
                NameValidator.scopeOf(step.unit).any { it.dataSource === source } ->
                    QueryDefinition.IN_SCOPE

                NameValidator.canUseSource(step.unit, source) ->
                    QueryDefinition.AVAILABLE

                else ->
                    QueryDefinition.UNAVAILABLE
            }

            is MultiUnitStep ->
                if (source in TreeItemUtils.ancestors(step.node)) QueryDefinition.IN_SCOPE else QueryDefinition.UNAVAILABLE
        }
    }

    fun rebuildTree() {
        // Remembered to restore the selection after the rebuild.
        val selected = selectedSource()

        // The root is hidden (isShowRoot is false), so its empty label never shows.
        val root = TreeItem<Any>(PlainSourceEntry(""))
        // Model variables and root-entry variables are merged into one group, added only when
        // there is at least one.
        val all = model.variables + model.root.variables
        if (all.isNotEmpty()) root.children.add(
            entryGroup(TypedSourceEntry(bundle.text("variables.text"), IconProvider.variablesIcon()), all)
        )
        // One group per scope entry that has variables, labelled with its title, or its name when
        // the title is null.
        ancestors().forEach { root.children.add(entryGroup(TypedSourceEntry(it.title ?: it.name, it.getIcon()), it.variables)) }
        model.sources.forEach { root.children.add(sourceItem(it)) }

        tree.root = root
        placeholder.isVisible = model.sources.isEmpty()
        // The selection is restored by identity; a deleted source is not found and the tree is
        // left without a selection.
        if (selected != null) selectInTree(selected)
        // Replacing the root can change or drop the selection, so the flags are refreshed again.
        bundle.refreshFlags()
    }

    private fun selectInTree(source: DataSource) {
        val item = TreeItemUtils.findItem(tree.root) { (it as? ChildSourceEntry)?.source === source }
        if (item != null) tree.selectionModel.select(item)
    }

    private fun addSource() {
        // A cancelled dialog yields null and nothing is created.
        val result = NewSourceDialog(scene.window, model).showDialog().orElse(null) ?: return
        // Runs sourceNamed through the runner, then notifies, rebuilds and, where
        // allowed, applies the new source to the node.
        notifySelected(runner.compute { sourceNamed(model, result.name, result.target) })
    }

    @EnabledBy("flagMayParent")
    fun addChildSqlSource() {
        val source = selectedSource() ?: return
        notifySelected(runner.compute { sourceFrom(model, source, BindingTarget.SQL) })
    }

    @EnabledBy("flagMayParent")
    fun addChildBuilderSource() {
        val source = selectedSource() ?: return
        notifySelected(runner.compute { sourceFrom(model, source, BindingTarget.BUILDER) })
    }

    private fun notifySelected(source: DataSource) {
        onSourceChange(source)
        rebuildTree()
        // A source that is not part of the model is neither selected nor applied to the node.
        if (source !in model.allSources) return
        selectInTree(source)
        // The new source is applied only when this step may use it, through the same check as the
        // Use action.
        if (canUse(source)) onUse?.invoke(source)
    }

    @EnabledBy("flagUsable")
    fun useForNode() {
        val source = selectedSource() ?: return
        onUse?.invoke(source)
    }

    @EnabledBy("flagEditable")
    fun editSource() {
        val source = selectedSource() ?: return
        onEdit(source)
        // Rebuilt because the edit can change the source's query, which affects its status and
        // columns.
        rebuildTree()
    }

    @EnabledBy("flagSourceSelected")
    fun renameSource() {
        val source = selectedSource() ?: return
        val name = bundle.askText(scene, "renameDialog", source.name) ?: return
        // The input is trimmed; an unchanged name is a no-op, and a validation error is shown and
        // stops the rename.
        val newName = name.trim()
        if (newName == source.name) return
        validateName(source, newName)?.let { bundle.showError(scene, it); return }
        // The old name is captured before the rename, since onRename needs both names. Order:
        // rename, notify, rebuild, then onDone.
        val oldName = source.name
        runner.compute { NameValidator.rename(source, newName) }
        onRename(oldName, newName)
        rebuildTree()
        onDone()
    }

    @EnabledBy("flagDeletable")
    fun deleteSource() {
        val source = selectedSource() ?: return
        // Nothing is deleted unless the user confirms the message built by deleteMessage.
        if (bundle.confirm(scene, deleteMessage(source), bundle.text("deleteSource.ok.text"))) {
            runner.compute { NameValidator.delete(source) }
            rebuildTree()
            onDone()
        }
    }

    /** Tells why [newName] cannot be the name of [source], or returns `null` when it can. */
    fun validateName(source: DataSource, newName: String): String? {
        val problem = NameValidator.validate(model, source, newName) ?: return null
        // The text key comes from the problem's lowercased enum name; a problem named ABC would
        // use "renameProblem.abc.text", with newName as the argument.
        return bundle.text("renameProblem.${problem.name.lowercase()}.text", newName)
    }

    /** The confirmation message for deleting [source], warning about what would follow it. */
    fun deleteMessage(source: DataSource): String {
        val parts = mutableListOf(bundle.text("deleteQuestion.text", source.name))
        val children = TreeItemUtils.descendants(source)
        // Descendants and the units using the source are appended only when there are any, and all
        // parts are joined with single spaces.
        if (children.isNotEmpty()) parts += bundle.text("deleteQuestion.children.text", children.joinToString { it.name })
        val nodes = NameValidator.unitsUsing(model, source)
        if (nodes.isNotEmpty()) parts += bundle.text("deleteQuestion.nodes.text", nodes.joinToString { it.name })
        return parts.joinToString(" ")
    }

    /** Runs the query of [source] and shows its outcome as the source's status in the tree. */
    fun runSource(source: DataSource) {
        // A source without a query is not run and keeps its status.
        val request = QueryTextUtils.queryOf(source) ?: return
        val path = queryTexts(source)
        // The RUNNING state is shown at once; check is false, so statusOf shows it whatever
        // resolution gives, until the callback replaces it.
        runStates[source] = SourceBatch(path, NamedTarget(NodeKind.RUNNING, null), check = false)
        rebuildTree()
        runner.beginRun()
        resolveReference(source, request, runner) { result ->
            when (val outcome = result.binding) {
                is NamedSource -> {
                    // Only a terminal target counts as a result; check is true, so statusOf shows
                    // it only while the query cannot be resolved from cached columns.
                    val state = if (TreeItemUtils.isTerminal(outcome.target)) {
                        SourceBatch(path, okResult(outcome.toLocalizedMessage(bundle).format(bundle)), check = true)
                    } else {
                        SourceBatch(path, cannotRun(outcome.toLocalizedMessage(bundle).format(bundle)), check = false)
                    }
                    setRunState(source, state)
                }
                is TextItem ->
                    setRunState(source, SourceBatch(path, cannotRun(bundle.text("refused.text")), check = false))
                is RequestWithRows ->
                    runner.execute(source, outcome, source.rowLimit) { runOutcome ->
                        when (runOutcome) {
                            is OutcomeFound -> setRunState(source, null)
                            is OutcomeMissing -> setRunState(
                                source,
                                SourceBatch(path, okResult(bundle.text("runFailed.text", runOutcome.error.message ?: ThrowableText.describe(runOutcome.error))), check = false)
                            )
                        }
                    }
            }
        }
    }

    private fun setRunState(source: DataSource, state: SourceBatch?) {
        // A null state removes the entry, so statusOf falls back to resolving the query.
        if (state == null) runStates.remove(source) else runStates[source] = state
        rebuildTree()
    }

    /** The columns to list under [source], or `null` while they are still unknown. */
    private fun columnsOf(source: DataSource): List<NamedValueType>? {
        // Pending columns count only when they target this exact source and that source is
        // current.
        val pending = this.pending?.takeIf { it.first === source && source === current }?.second
        if (pending != null) return pending
        // The multi-unit step's edited node reports unknown columns, so sourceItem shows the
        // no-columns entry under it.
        if (step is MultiUnitStep && step.node === source) return null
        // Null when the runner has no cached columns for the source.
        return runner.cachedColumns(source)?.map { NamedValueType(it.name, it.type) }
    }

    /** The run status to show for [source]. */
    private fun statusOf(source: DataSource): NamedTarget {
        // A source without a query is shown as not runnable, whatever run state it has.
        val request = QueryTextUtils.queryOf(source)
            ?: return cannotRun(bundle.text("noQuery.text"))
        val outcome = resolveQuery(source, request)
        // A stale state is dropped; for example, editing a parent's query changes queryTexts and
        // hides the child's old result.
        val state = runStates[source]?.takeIf { it.path == queryTexts(source) }
        // A check-free state is always shown; a checked one only when resolution is unavailable.
        if (state != null && (!state.check || outcome == null)) return state.status
        // Unresolved (null) and row-producing queries both get the plain RUN status without a
        // message.
        return when (outcome) {
            is NamedSource -> cannotRun(outcome.toLocalizedMessage(bundle).format(bundle))
            is TextItem -> cannotRun(bundle.text("refused.text"))
            is RequestWithRows, null -> NamedTarget(NodeKind.RUN, null)
        }
    }

    /**
     * Resolves [request] with the cached columns of the sources; `null` when the columns of some source are not
     * loaded yet.
     */
    private fun resolveQuery(source: DataSource, request: String): QueryOutcome? {
        var unloaded = false
        // Any source without cached columns sets unloaded and yields NoneResult; resolution still
        // runs, but its result is dropped.
        val loadColumns: (DataSource) -> LoadResult = { ancestor ->
            val columns = runner.cachedColumns(ancestor)
            if (columns == null) {
                unloaded = true
                NoneResult
            } else ResolvedColumns(ColumnList(columns.map { ColumnEntry(it.name, null, ancestor, it.type) }))
        }
        val outcome = QueryResolver.resolve(source, request, ColumnLoader.create(source, loadColumns), runner.context())
        return outcome.takeIf { !unloaded }
    }

    private fun cannotRun(status: String) = NamedTarget(NodeKind.CANNOT_RUN, status)

    private fun okResult(status: String) = NamedTarget(NodeKind.RUN, status)

    /** The query texts of [source] and of its ancestors, nearest first; used to drop a stale run result. */
    private fun queryTexts(source: DataSource): List<String?> =
        generateSequence(source) { it.parent }.map { QueryTextUtils.queryOf(it) }.toList()

    private fun selectedSource(): DataSource? =
        (tree.selectionModel.selectedItem?.value as? ChildSourceEntry)?.source

    /** Only SQL and builder sources that no selected node uses can be edited. */
    private fun canEdit(source: DataSource): Boolean {
        val selected = selectedNodes()
        // An SQL or builder source used by a selected node is still not editable; any other
        // binding target never is.
        if (selected.isNotEmpty() && selected.any { it.source === source }) return false
        return source.bindingTarget == BindingTarget.SQL || source.bindingTarget == BindingTarget.BUILDER
    }

    /** No child can be added to a source that a selected node blocking children uses. */
    private fun canAddChild(source: DataSource): Boolean {
        val selected = selectedNodes()
        if (selected.isNotEmpty()) {
            // Only selected nodes that block children and use this exact source prevent adding a
            // child.
            for (node in selected) if (node.blocksChildren && node.source === source) return false
        }
        return true
    }

    /** A source can be used only on a single unit, with a use callback, when the unit accepts it. */
    private fun canUse(source: DataSource): Boolean =
        step is SingleUnitStep && onUse != null && NameValidator.canUseSource(step.unit, source)

    /** May [source] be removed? Not while a selected node uses it or a source it is an ancestor of. */
    private fun canDelete(source: DataSource): Boolean {
        val selected = selectedNodes()
        if (selected.isNotEmpty()) {
            for (node in selected) {
                // Blocked when the source is the node's own source or one of that source's
                // ancestors.
                if (source === node.source || source in TreeItemUtils.ancestors(node.source)) return false
            }
        }
        return true
    }

    /**
     * Only a multi-unit step has selected nodes; otherwise the list is empty and none of the
     * checks above fails on it.
     */
    private fun selectedNodes(): List<NodeFlag> =
        (step as? MultiUnitStep)?.nodes ?: emptyList()

    /** The scope entries of the unit that have variables, except the model's root entry, in reverse scope order. */
    private fun ancestors(): List<ContainerItem> {
        val single = step as? SingleUnitStep ?: return emptyList()
        // With no unit there is no scope, so no scope groups are shown.
        val unit = single.unit ?: return emptyList()
        return NameValidator.scopeOf(unit)
            .filter { it !== model.root && it.variables.isNotEmpty() }
            .toList()
            .asReversed()
    }

    private fun entryGroup(label: TypedSourceEntry, definitions: List<SeriesInfo>): TreeItem<Any> {
        val item = TreeItem<Any>(label)
        for (definition in definitions) {
            val value = definition.value
            // A definition named limit with value 10 shows "limit = 10"; its macro is always
            // "{{limit}}".
            val text = if (value != null) "${definition.name} = $value" else definition.name
            item.children.add(TreeItem(DatabaseSourceEntry(text, iconForKind(definition.kind), "{{${definition.name}}}", null)))
        }
        item.isExpanded = true
        return item
    }

    private fun sourceItem(source: DataSource): TreeItem<Any> {
        val defined = relationOf(source)
        val columns = columnsOf(source)
        // The edited node of a multi-unit step never gets a run status, even when its columns are
        // unknown.
        val isEditedNode = step is MultiUnitStep && step.node === source
        // A status is computed only when no columns are known; with columns the item's state is
        // NONE.
        val status = if (columns == null && !isEditedNode) statusOf(source) else null
        // The unavailability note and the status message are joined with a newline; when both are
        // absent the note is null.
        val note = listOfNotNull(unavailableNote(source, defined), status?.message).joinToString("\n").ifEmpty { null }
        val item = TreeItem<Any>(ChildSourceEntry(source, defined, status?.state ?: NodeKind.NONE, note))
        if (columns == null && isEditedNode) {
            item.children.add(TreeItem(PlainSourceEntry(bundle.text("noColumns.text"))))
        }
        columns.orEmpty().forEach { item.children.add(TreeItem(columnItem(it, defined))) }
        // Child sources are nested recursively, and each one gets its own relation, columns and
        // status.
        source.children.forEach { item.children.add(sourceItem(it)) }
        item.isExpanded = true
        return item
    }

    private fun columnItem(item: NamedValueType, defined: QueryDefinition): DatabaseSourceEntry {
        // Columns of the in-use source in a multi-unit step get no macro and are described as the
        // unit's own result.
        val scoped = defined == QueryDefinition.IN_USE && step is MultiUnitStep
        val macro = when {
            scoped -> null
            defined == QueryDefinition.IN_USE -> item.name
            // An in-use source exposes its columns by plain name and an in-scope one as
            // "{{name}}"; any other relation gives no macro.
            defined == QueryDefinition.IN_SCOPE -> "{{${item.name}}}"
            else -> null
        }
        val description = bundle.text("ownResult.text").takeIf { scoped }
        return DatabaseSourceEntry(item.name, item.type?.let { DataType.iconOf(it) }, macro, description)
    }

    private fun unavailableNote(source: DataSource, defined: QueryDefinition): String? = when {
        defined != QueryDefinition.UNAVAILABLE -> null
        // For a single unit a note appears only when a conflicting source is found; a multi-unit
        // step always says the source is not an ancestor.
        step is SingleUnitStep -> NameValidator.conflictingSource(step.unit, source)
            ?.let { bundle.text("unavailable.text", it.name) }
        else -> bundle.text("notAnAncestor.text")
    }

    private fun iconForKind(kind: FieldKind?): DashboardIcon = when (kind) {
        null -> IconProvider.plainIcon()
        // Text and multiline fields share one icon; a null kind gets the plain icon.
        FieldKind.TEXT, FieldKind.MULTILINE -> IconProvider.textIcon()
        FieldKind.NUMBER -> IconProvider.numberIcon()
        FieldKind.DATE -> IconProvider.dateIcon()
        FieldKind.BOOLEAN -> IconProvider.booleanIcon()
        FieldKind.LIST -> IconProvider.listIcon()
        FieldKind.COLUMN -> IconProvider.columnIcon()
    }

    companion object {
        /**
         * Used both for the initial divider position and as the pane's minimum width.
         */
        private const val SIDE_WIDTH = 210.0

        /** Lets a cell's double click ask whether [source] may be edited. */
        internal fun isEditableFor(pane: SourcesPane, source: DataSource) = pane.canEdit(source)
    }
}
