package unnamed

import com.wisecoders.dbschema.schema.Connector
import java.time.Clock
import java.time.Duration
import java.time.Instant
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Menu
import javafx.scene.input.DataFormat
import javafx.scene.input.DragEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import org.apache.logging.log4j.LogManager

class DashboardCanvas(
    private val model: ContainerSpace,
    internal val connectionHost: Workspace,
    private val clock: Clock,
    private val connectionSupplier: () -> Connector?,
    private val queryRunner: (
        Connector,
        DataSource,
        PostQuerySpec,
        Payload,
        (Payload) -> Unit,
        (Throwable) -> Unit,
    ) -> Unit,
) : StackPane(), TickListener {
    internal val resources = LocalizedStrings(DashboardCanvas::class, this)

    internal val cells = mutableListOf<DashboardGrid>()

    internal val dialogCache = linkedMapOf<DrawnKey, DialogEntry>()

    internal val pendingDialogs = linkedMapOf<DrawnKey, DashboardTableTile>()
    internal var rootCell = DashboardGrid(this, model.root, 0)
    internal val dropMarker = Region()

    internal val queryCache = QueryCache(::runQuery)

    /** Counts repaints. */
    private var generation = 0
    private var layout: CanvasLayout? = null
    private var connectorGeneration = -1
    internal var focusedCell = rootCell
    internal var anchorX = 0.0
    internal var anchorY = 0.0
    private var quickMenu: QuickMenu? = null
    private val modified: BooleanProperty = SimpleBooleanProperty(false)
    private val modifiedListener = ChangeListener<Boolean> { _, _, changed ->
        modified.set(changed)
    }

    /** Newest mutation stamp already accounted for in [pendingSince]. */
    private var mutatedAtSeen = model.mutatedAt

    /** Time of the first model mutation that the canvas does not show yet. */
    private var pendingSince: Instant? = null
    private var refreshScheduled = false

    /** Open dialogs and connection requests; refreshes wait while one is running. */
    private var busyDepth = 0

    /** Nested model batches; their mutations do not trigger a refresh. */
    private var batchDepth = 0

    val modifiedProperty: BooleanProperty get() = modified

    init {
        styleClass += "dashboard-canvas"
        padding = Insets(8.0)
        dropMarker.styleClass += "dashboard-drop-marker"
        dropMarker.isManaged = false
        dropMarker.isMouseTransparent = true
        dropMarker.isVisible = false
        stylesheets += DashboardContainer.stylesheet
        children += listOf(rootCell.grid, dropMarker)
        addEventFilter(MouseEvent.MOUSE_PRESSED, MousePressedHandler(this))
        addEventFilter(DragEvent.DRAG_OVER, DragOverHandler(this))
        addEventFilter(DragEvent.DRAG_EXITED, DragExitHandler(this))
        addEventFilter(DragEvent.DRAG_DROPPED, DragDropHandler(this))

        rootCell.refresh()
        mutatedAtSeen = model.mutatedAt
        rootCell.grid.modified.addListener(modifiedListener)
        // Flag changes are pushed to the root grid and repaint the canvas, but only after the
        // first repaint has run.
        modified.addListener(ChangeListener<Boolean> { _, _, changed ->
            rootCell.grid.modified.set(changed)
            quickMenu?.hide()
            if (generation > 0) repaint()
        })
        ModelBinder.register(this)
    }

    private val dialogCallback: DialogHost = CanvasDialogHost(this)

    override fun tick(now: Long) {
        // Mutations made inside a batch are not recorded here; runBatched re-reads the stamp when
        // the outermost batch ends, so the canvas's own edits do not schedule a rebuild of
        // themselves.
        if (batchDepth == 0) recordMutation()
        // refreshScheduled allows at most one pending runLater per delay; the due check is
        // repeated inside because a dialog, a busy cell or hiding may start before the posted task
        // runs.
        if (!refreshScheduled && isRefreshDue()) {
            refreshScheduled = true
            Platform.runLater {
                refreshScheduled = false
                if (isRefreshDue()) rebuild()
            }
        }
    }

    private fun recordMutation() {
        val mutatedAt = model.mutatedAt
        // pendingSince is set only when the stamp changes, so further mutations during the delay
        // restart the 500 ms wait from the newest one.
        if (mutatedAt != mutatedAtSeen) {
            mutatedAtSeen = mutatedAt
            pendingSince = clock.instant()
        }
    }

    private fun isRefreshDue(): Boolean {
        val start = pendingSince ?: return false
        // A refresh is due only after refreshDelay (500 ms) has passed since the last unseen
        // mutation, while no cell grid is busy, no dialog or connection request is open, and the
        // canvas is showing.
        return Duration.between(start, clock.instant()) >= refreshDelay && !anyCellBusy() && busyDepth == 0 && NodeVisibility.isShowing(this)
    }

    private fun <T> runBatched(block: () -> T): T {
        // Mutations made before the batch starts are recorded first, so the stamp taken at the end
        // of the batch hides only the batch's own changes.
        if (batchDepth == 0) recordMutation()
        batchDepth++
        try {
            return block()
        } finally {
            batchDepth--
            if (batchDepth == 0) mutatedAtSeen = model.mutatedAt
        }
    }

    private fun <T> runSuppressed(block: () -> T): T {
        busyDepth++
        try {
            return block()
        } finally {
            busyDepth--
        }
    }

    /** Replaces the root cell from the model, restoring cell states, the focused cell and the focus owner by name. */
    private fun rebuild() {
        quickMenu?.hide()
        // Cell states are saved before the cells list is cleared; they are restored by pane name
        // because the rebuilt cells are new objects.
        val states = cells.map { cell -> cell.snapshot() }

        val focusedName = focusedCell.pane.name
        val owner = scene?.focusOwner
        val ownerName = cells.firstOrNull { cell -> cell.grid === owner }
            ?.pane?.name
        val previousRoot = rootCell.grid
        // The rebuild runs as a batch so the model changes made by creating the new grid do not
        // schedule another rebuild.
        runBatched {
            pendingSince = null
            // The listener moves to the new root grid so the modified flag stays in sync both
            // ways; leaving it on the old grid would keep that grid reachable.
            previousRoot.modified.removeListener(modifiedListener)
            cells.clear()
            dialogCache.clear()
            pendingDialogs.clear()
            rootCell = DashboardGrid(this, model.root, 0)
            rootCell.refresh()
            rootCell.grid.modified.set(modified.get())
            rootCell.grid.modified.addListener(modifiedListener)
            // The new grid takes the old grid's child index, so the drop marker stays above it.
            children[children.indexOf(previousRoot)] = rootCell.grid
            for (state in states) {
                findCellByName(state.containerId)?.restore(state)
            }
        }
        // Names survive the rebuild; nodes do not.
        focusedCell = findCellByName(focusedName) ?: rootCell
        if (ownerName != null) {
            (findCellByName(ownerName) ?: rootCell).grid.requestFocus()
        }

        // A failed connect marks connectorGeneration with the current generation; since repaint
        // increments generation, clearing it here keeps that mark from matching the new generation,
        // so queries after the rebuild may try to connect again.
        if (connectorGeneration == generation) connectorGeneration = -1
        repaint()
    }

    private fun findCellByName(name: String?)
    = cells.firstOrNull { cell -> cell.pane.name == name }

    fun createToolButton(kind: DataSourceTemplate): Button {
        val button = resources.button(kind.buttonKey) { insertFromMenu(kind) }
        button.setOnDragDetected(DragStartHandler(button, kind))
        return button
    }

    /** Lays the dashboard out again, replacing the running layout. */
    fun repaint() {
        generation++
        layout?.cancel()
        dialogCache.values.forEach { entry -> entry.dispose() }

        val newLayout = CanvasLayout(model, queryCache, connectionHost.executor(), modified.get(), DrawnRegistry(this))
        layout = newLayout
        newLayout.start()
    }

    /** Drops the cached query results and lays the dashboard out again. */
    fun resetAndRepaint() {
        queryCache.clear()
        repaint()
    }

    /** Opens the settings dialog of the dashboard's root pane. */
    fun openDashboardSettings() {
        applyPaneItem(model.root)
    }

    /** True while the grid of any cell is busy; edits are refused then. */
    fun anyCellBusy()
    = cells.any { cell -> cell.grid.isBusy() }

    /** Inserts for a toolbar button: into a free selection, over the selected block, or at the first free slot. */
    private fun insertFromMenu(kind: DataSourceTemplate) {
        if (anyCellBusy()) return
        val focused = focusedCell
        // The focused cell is used only if it still belongs to this canvas and is visible with all
        // its ancestors; otherwise the insert goes to the root cell.
        val target = (if (cells.contains(focused) && isVisibleInHierarchy(focused.grid)) focused else null) ?: rootCell

        val blockLayout = target.grid.blockLayout()
        val selection = BlockMap.selectionBlock(target.grid.selection())
        // A selection is used as the new block only when its whole span is free.
        if (selection != null && blockLayout.isFree(selection.row, selection.column, selection.rowSpan, selection.colSpan)) {
            insertIntoCell(kind, PendingEdit(target, selection, null))
            return
        }

        // Otherwise replace the selected block, keeping its span.
        val replaceSlot = target.grid.selectedName()
        // The selected block is replaced only if this cell's pane owns it; blocks of other cells
        // are left alone.
        if (replaceSlot != null && replaceSlot in target.itemNames()) {
            insertIntoCell(kind, PendingEdit(target, blockLayout.block(replaceSlot), replaceSlot))
            return
        }

        // A selected pane whose cell is shown takes the component itself.
        val selectedPane = replaceSlot
            ?.let(target::findChild) as? ContainerItem
        val scopeTarget = cells.firstOrNull { cell -> cell.pane === selectedPane && isVisibleInHierarchy(cell.grid) }
        insertIntoCell(kind, scopeTarget ?: target)
    }

    /** Places at the first free slot of the cell; a full cell grows by one row for the component to land in. */
    private fun insertIntoCell(kind: DataSourceTemplate, target: DashboardGrid) {
        val location = BlockLocator.firstFree(target.grid.blockLayout())
            ?: run {
                target.grid.appendRow()
                BlockPoint(target.grid.spec.rows.size - 1, 0)
            }
        insertIntoCell(kind, PendingEdit(target, BlockRef("block", location.row, location.column), null))
    }

    private fun insertIntoCell(kind: DataSourceTemplate, edit: PendingEdit) {
        // A cell can be disposed by a rebuild between the menu or drop and this call, so the edit
        // is dropped then.
        if (edit.cell.isDetached()) return
        val created: ChartModel = performInsert(kind, edit) ?: return
        // The new item's dialog opens once the current event is handled.
        Platform.runLater { applyItem(created, null) }
    }

    private fun showQuickMenu(cell: DashboardGrid, row: Int, column: Int) {
        quickMenu?.hide()
        val edit = PendingEdit(cell, BlockRef("block", row, column), null)
        val menu = QuickMenu().styled()
        menu.box().id = "quickComponents"
        for (kind in DataSourceTemplate.entries) {
            menu.addItem(resources.tileButton(kind.textKey) { insertIntoCell(kind, edit) })
        }
        // The field is cleared only if it still holds this menu, so a newer menu is not forgotten
        // when an old one hides.
        menu.onHidden = EventHandler { if (quickMenu === menu) quickMenu = null }
        quickMenu = menu
        val bounds = cell.grid.boundsOf(edit.ref)
        val screen = bounds
            ?.let { rect -> localToScreen(sceneToLocal(rect)) }
        val x = screen?.centerX ?: anchorX
        val y = screen?.centerY ?: anchorY
        menu.show(this, x, y)
        // The menu is first shown at the point so it gets a size, then moved so its centre lies on
        // the block centre or the press point.
        menu.x = x - menu.width / 2
        menu.y = y - menu.height / 2
    }

    /** Context-menu entries that set a component on a free slot or on a block of this cell;
     * none for a block that the cell does not own. */
    private fun buildMenuItems(
        cell: DashboardGrid,
        row: Int,
        column: Int,
        span: BlockRef?,
    ): List<Menu> {
        // A null span means a free slot at row and column; a span not owned by this cell yields no
        // menu.
        val edit = if (span == null) PendingEdit(cell, BlockRef("block", row, column), null)
        else if (span.name in cell.itemNames()) PendingEdit(cell, span, span.name)
        else return emptyList()
        val menu = resources.menu("setComponent")
        for (kind in DataSourceTemplate.entries) {
            menu.items.add(resources.menuItem(kind.textKey) { insertIntoCell(kind, edit) })
        }
        return listOf(menu)
    }

    /**
     * Creates the component in the cell's pane and puts its block in the grid, replacing the
     * block named by the edit if there is one. Null when the model refuses the placement.
     */
    private fun performInsert(kind: DataSourceTemplate, edit: PendingEdit): ChartModel? = runBatched {
        val cell = edit.cell
        val ref = edit.ref
        val gridBlock = GridSlot(ref.row, ref.column, ref.rowSpan, ref.colSpan)
        val blocks = BlockLocator.blockMapOf(cell.pane)
        // The model checks the new block without the one it replaces; a refusal puts that one back.
        BlockLocator.record(cell.pane, blocks.grid, blocks.refs.filter { it.name != edit.replacedName })
        val created: ChartModel
        try {
            created = when (kind) {
                DataSourceTemplate.PANE -> DashboardNodeFactory.createPane(cell.pane, gridBlock, collectBlockNames())
                DataSourceTemplate.TABLE -> DashboardNodeFactory.createTable(cell.pane, gridBlock, collectBlockNames())
                DataSourceTemplate.CHART -> DashboardNodeFactory.createChart(
                    cell.pane, ChartType.BAR, gridBlock, collectBlockNames()
                )
            }
        } catch (e: IllegalArgumentException) {
            BlockLocator.record(cell.pane, blocks.grid, blocks.refs)
            log.warn { "The dashboard canvas inserted nothing, and draws again from the model: " + e.message }
            // After a refused insert a rebuild is forced by marking a pending change if none is
            // pending, so the canvas redraws from the model.
            pendingSince = pendingSince ?: clock.instant()
            return@runBatched null
        }
        // The replaced block is removed only after creation succeeds, so a refused insert leaves
        // the grid unchanged.
        edit.replacedName?.let { name -> cell.grid.removeBlock(name) }
        cell.grid.addBlock(BlockRef(created.name, ref.row, ref.column, ref.rowSpan, ref.colSpan))
        cell.grid.select(created.name)
        created
    }

    private fun uniqueBlockName(base: String): String = DashboardNodeFactory.uniqueName(model, base, collectBlockNames())

    private fun collectBlockNames() = cells.flatMap { cell ->
        cell.grid.blocks().map { it.name }
    }

    /** The top-most visible cell at a scene point. */
    private fun cellAt(
        sceneX: Double,
        sceneY: Double,
    ): DashboardGrid? = sortedVisibleCells().firstOrNull { cell ->
        cell.grid.slotAt(sceneX, sceneY) != null
    }

    private fun sortedVisibleCells() = cells.filter { cell -> isVisibleInHierarchy(cell.grid) }.sortedWith(CellOrderComparator())

    /** Visible only when the node and all of its ancestors are visible. */
    private fun isVisibleInHierarchy(node: Node) = generateSequence<Node>(node) { it.parent }.all { it.isVisible }

    /** The drop target at a scene point: a free slot yields a new block there, a block of the
     * cell is replaced, and any other block refuses the drop. */
    private fun blockAt(
        sceneX: Double,
        sceneY: Double,
    ): PendingEdit? {
        for (cell in sortedVisibleCells()) {
            val point = cell.grid.slotAt(sceneX, sceneY) ?: continue
            val block = cell.grid.blockLayout().blockAt(point.row, point.column)
                ?: return PendingEdit(cell, BlockRef("block", point.row, point.column), null)
            // The top-most visible cell with a slot under the point decides alone; a block it does
            // not own refuses the drop instead of falling through to lower cells.
            return if (block.name in cell.itemNames()) PendingEdit(cell, block, block.name) else null
        }

        return null
    }

    /** Moves the drop marker over the target block. */
    private fun showHighlight(edit: PendingEdit) {
        val bounds = edit.cell.grid.boundsOf(edit.ref) ?: return
        val local = sceneToLocal(bounds) ?: return
        dropMarker.resizeRelocate(local.minX, local.minY, local.width, local.height)
        dropMarker.isVisible = true
    }

    /** Opens the settings dialog that fits the item. */
    private fun applyItem(item: ChartModel, copy: BiTableCopy?) {
        if (item is ChartConfig) applyChartItem(item, copy)
        else if (item is ContainerItem) applyPaneItem(item)
    }

    private fun applyChartItem(item: ChartConfig, copy: BiTableCopy?) {
        val entry = dialogCache[DrawnKey(item.name, copy)]
        val oldSource = item.dataSource
        val dialog = ChartEditDialog(connectionHost, item, entry?.lastResult, connectionHost.project().dbId, dialogCallback)
        // Refreshes are held while the dialog is open; mutations it made are recorded afterwards.
        val ok = showSuppressed { dialog.showDialogIsResultOkDone() }
        val moved = dialog.changedSources()
        moved.forEach(queryCache::invalidate)
        val changed = moved.isNotEmpty() || item.dataSource !== oldSource || dialog.schemaChanged()
        if (ok || changed) connectionHost.markModified()
        // With a rebuild pending, the dialog's effects are left to that rebuild, which repaints
        // anyway.
        if (pendingSince != null) return
        if (dialog.schemaChanged()) cellsReset()
        val open = dialogCache.values.filter { it.item === item }
        if (open.isEmpty()) return
        if (!changed) {
            // An accepted dialog with no previous result needs a full repaint; with results, the
            // open entries reload.
            if (ok && open.any { it.lastResult == null }) {
                repaint()
                return
            }
            if (ok) open.forEach { it.reload() }
        } else {
            repaint()
        }
    }

    /** Shows a dialog while refreshes are held back, then records any model mutation it made. */
    private fun showSuppressed(block: () -> Boolean): Boolean {
        val ok = runSuppressed(block)
        recordMutation()
        return ok
    }

    /** Rebuilds the shown blocks of every pane item in every cell. */
    private fun cellsReset() {
        for (cell in cells) {
            for (item in cell.pane.items) {
                if (item is ContainerItem && cell.grid.showsBlock(item.name)) {
                    cell.grid.rebuildBlock(item.name)
                }
            }
        }
    }

    private fun applyPaneItem(pane: ContainerItem) {
        val oldSource = pane.dataSource
        val dialog = ContainerEditDialog(connectionHost, pane, connectionHost.project().dbId, dialogCallback)
        val ok = showSuppressed { dialog.showDialogIsResultOkDone() }

        val moved = dialog.changedSources()
        for (source in moved) {
            queryCache.invalidate(source)
        }
        val newSource = pane.dataSource
        if (newSource !== oldSource) {
            // Both the old and the new data source are invalidated so neither keeps a stale cached
            // result.
            if (oldSource != null) queryCache.invalidate(oldSource)
            if (newSource != null) {
                queryCache.invalidate(newSource)
            }
        }
        if (ok || moved.isNotEmpty() || dialog.schemaChanged()) connectionHost.markModified()
        if (pendingSince != null) return
        if (ok) cells.firstOrNull { it.pane === pane.parent }?.grid?.rebuildBlock(pane.name)
        if (dialog.schemaChanged()) cellsReset()
        // An accepted dialog alone repaints only when the canvas is not in modified mode.
        if (moved.isNotEmpty() || newSource !== oldSource || dialog.schemaChanged() || ok && !modified.get()) repaint()
    }

    /** Runs a query for the cache; after a failed connect no new one is tried in the same repaint generation. */
    private fun runQuery(request: QueryRequest, onDone: (ResolveOutcome) -> Unit) {
        // Once a connect has failed in this generation, no new connection is requested until
        // repaint starts the next generation; every query in the meantime fails at once with the
        // no-connection message.
        val connector = if (connectorGeneration == generation) null else openConnector()

        if (connector == null) {
            connectorGeneration = generation
            onDone(OutcomeMissing(IllegalStateException(resources.text("noConnection.text"))))
            // The failed source is invalidated so that the cache queries it again instead of
            // keeping the failure.
            queryCache.invalidate(request.source)
            return
        }

        queryRunner(
            connector,
            request.source,
            request.spec,
            Payload().apply { setPageSize(request.maxRows) },
            { result -> onDone(OutcomeFound(result)) },
            { error -> onDone(OutcomeMissing(error)) },
        )
    }

    internal fun applyItemFor(item: ChartModel, copy: BiTableCopy?) = applyItem(item, copy)

    internal fun applyPaneItemFor(pane: ContainerItem) = applyPaneItem(pane)

    internal fun blockAtFor(sceneX: Double, sceneY: Double) = blockAt(sceneX, sceneY)

    internal fun cellAtFor(sceneX: Double, sceneY: Double) = cellAt(sceneX, sceneY)

    internal fun showHighlightFor(edit: PendingEdit) = showHighlight(edit)

    internal fun insertFor(kind: DataSourceTemplate, edit: PendingEdit) = insertIntoCell(kind, edit)

    /** Asks the supplier for a connection while refreshes are held back. */
    private fun openConnector(): Connector? = runSuppressed { connectionSupplier() }

    fun forgetCopy(copy: BiTableCopy) {
        // A key without a table copy never overlaps and is kept.
        dialogCache.keys.removeIf { key -> key.copy?.descendsFrom(copy) ?: false }
        pendingDialogs.keys.removeIf { key -> key.copy?.descendsFrom(copy) ?: false }
    }

    companion object {
        private val log = CanvasLog(LogManager.getLogger(LoggerNames.nameOf(Companion::class.java)))
        private val refreshDelay: Duration = Duration.ofMillis(500L)
        /**
         * The registered format is reused if present; DataFormat's constructor refuses a MIME type
         * that is already registered.
         */
        val dragFormat: DataFormat = DataFormat.lookupMimeType("application/x-dbschema-dashboard-kind")
            ?: DataFormat("application/x-dbschema-dashboard-kind")

        val dataFormat: DataFormat get() = dragFormat

        internal fun showQuickMenuFor(canvas: DashboardCanvas, cell: DashboardGrid, x: Int, y: Int) =
            canvas.showQuickMenu(cell, y, x)

        internal fun buildMenuItemsFor(canvas: DashboardCanvas, cell: DashboardGrid, x: Int, y: Int, span: BlockRef?) =
            canvas.buildMenuItems(cell, y, x, span)

        internal fun <T> runBatchedFor(canvas: DashboardCanvas, block: () -> T): T = canvas.runBatched(block)

        internal fun <T> runSuppressedFor(canvas: DashboardCanvas, block: () -> T): T = canvas.runSuppressed(block)

        internal fun nextNameFor(canvas: DashboardCanvas, base: String) = canvas.uniqueBlockName(base)
    }
}
