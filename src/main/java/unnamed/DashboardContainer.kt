package unnamed

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.css.PseudoClass
import javafx.geometry.BoundingBox
import javafx.geometry.Bounds
import javafx.geometry.Pos
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.shape.Rectangle
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.RowConstraints

/**
 * The grid of one dashboard container: a tile per block over the rows and columns it spans, and an
 * empty slot wherever no block lies. A click selects a block or free slots; in edit mode
 * ([modified]) a block moves by its header and resizes by its lower right corner. Every change of
 * the blocks is reported to [listener], which approves removals first.
 */
class DashboardContainer(spec: GridSpec, cells: List<BlockRef>, private val listener: GridListener) : GridPane() {

    /**
     * Only appendRow changes the grid, one row at a time, so it never shrinks.
     */
    var spec: GridSpec = spec
        private set

    /**
     * A copy of the given list; the container changes its own blocks.
     */
    private val refs = cells.toMutableList()

    /**
     * A copy, so callers cannot change the blocks.
     */
    val cells: List<BlockRef> get() = refs.toList()

    /** The selected block; null while free slots or nothing are selected. */
    var selectedId: String? = null
        private set

    /** The selected free slots, and the slot a shift-click or drag extends them from. */
    private val slots = mutableSetOf<BlockPoint>()
    /**
     * Set by selectSlots; a shift-press extends from here.
     */
    private var anchor: BlockPoint? = null

    /**
     * Tiles by block id, empty slots by position.
     */
    private val tiles = mutableMapOf<String, BorderPane>()
    private val free = mutableMapOf<BlockPoint, Region>()

    /** A running drag: a free-slot selection from [grab] (no [id]), or a move or resize of block [id]. */
    private class Drag(val id: String?, val grab: BlockPoint, val resize: Boolean) {
        // Set only when a step of the drag was accepted; release reports a change only then.
        var moved = false
    }

    /**
     * At most one drag at a time.
     */
    private var drag: Drag? = null

    /** Edit mode: blocks can be moved and resized. A nested grid follows the grid it lies in. */
    val modified: BooleanProperty = SimpleBooleanProperty(false)

    /**
     * A new map from the current blocks on each read.
     */
    val occupancy: BlockMap get() = BlockMap(spec, refs.toList())

    init {
        styleClass += "dashboard-container"
        // Tiles exist before relayout, which gives them their places.
        for (ref in refs) tiles[ref.id] = tile(ref)
        children += tiles.values
        relayout()
        modified.addListener { _, _, on -> pseudoClassStateChanged(EDITING, on) }
        // A nested grid follows the edit mode of the nearest grid it lies in; an outer grid keeps
        // its own.
        sceneProperty().addListener { _, _, _ ->
            generateSequence(parent) { it.parent }.filterIsInstance<DashboardContainer>().firstOrNull()
                ?.let { modified.bind(it.modified) }
        }
        // Drags end at the node they started on; its events bubble up to here.
        addEventHandler(MouseEvent.MOUSE_DRAGGED) { e ->
            val current = drag ?: return@addEventHandler
            // Consumed so a grid this one lies in does not follow the same drag.
            e.consume()
            // Moves over no slot are ignored.
            slotAt(e.sceneX, e.sceneY)?.let { dragTo(current, it) }
        }
        addEventHandler(MouseEvent.MOUSE_RELEASED) { e ->
            val current = drag ?: return@addEventHandler
            // Cleared before the listener is told, so it sees no running drag.
            drag = null
            e.consume()
            // A free-slot drag never sets moved, so it reports nothing.
            if (current.moved) listener.onLayoutChanged()
        }
    }

    fun hasCell(id: String): Boolean = refs.any { it.id == id }

    fun addCell(cell: BlockRef) {
        refs += cell
        // Tiles of added blocks go last; relayout keeps them above the empty slots.
        tiles[cell.id] = tile(cell).also { children += it }
        changed()
    }

    fun removeCell(id: String) {
        refs.removeIf { it.id == id }
        tiles.remove(id)?.let { children.remove(it) }
        // Removing the selected block leaves nothing selected.
        if (selectedId == id) selectedId = null
        changed()
    }

    fun select(id: String) {
        selectedId = id
        slots.clear()
        showSelection()
    }

    /** True while a block is moved or resized or free slots are being selected. */
    fun isBusy(): Boolean = drag != null

    /** The selected free slots. */
    fun selection(): Set<BlockPoint> = slots.toSet()

    /** Adds a row below the grid. */
    fun appendRow() {
        // Only the row count changes; the new row's weight is whatever withRows gives it.
        spec = spec.withRows(spec.rows.size + 1)
        changed()
    }

    /** The scene bounds of the slots [ref] covers; null while the grid is not in a scene. */
    fun boundsOf(ref: BlockRef): Bounds? {
        if (scene == null) return null
        // Forces a layout, so a new row or block has its bounds.
        layout()
        val first = getCellBounds(ref.column, ref.row)
        // getCellBounds takes column first. A block at row 1, column 2 of 2 rows by 3 columns
        // spans from cell (2, 1) to cell (4, 2).
        val last = getCellBounds(ref.column + ref.columnSpan - 1, ref.row + ref.rowSpan - 1)
        return localToScene(BoundingBox(first.minX, first.minY, last.maxX - first.minX, last.maxY - first.minY))
    }

    /** The slot at a scene point; null outside the slots or while the grid is not in a scene. */
    fun slotAt(sceneX: Double, sceneY: Double): BlockPoint? {
        if (scene == null) return null
        // A row added since the last pulse gets its place first.
        layout()
        val local = sceneToLocal(sceneX, sceneY)
        // Checks every slot; null if the point lies in none.
        for (row in spec.rows.indices) for (column in spec.columns.indices) {
            if (getCellBounds(column, row).contains(local)) return BlockPoint(row, column)
        }
        return null
    }

    /** Builds the tile of a block again, for a node whose settings changed. */
    fun rebuildBlock(name: String) {
        val ref = refs.find { it.name == name } ?: return
        // The old tile goes first, so one block never has two tiles.
        tiles[name]?.let { children.remove(it) }
        tiles[name] = tile(ref).also { children += it }
        // The new tile gets its place here.
        relayout()
    }

    fun blocks(): List<BlockRef> = cells

    fun addBlock(ref: BlockRef) = addCell(ref)

    fun removeBlock(name: String) = removeCell(name)

    fun blockLayout(): BlockMap = occupancy

    fun selectedName(): String? = selectedId

    fun showsBlock(name: String): Boolean = hasCell(name)

    /**
     * Throws if no block has the id; used only for ids of shown tiles.
     */
    private fun ref(id: String) = refs.first { it.id == id }

    private fun changed() {
        // Laid out before the listener hears of the change.
        relayout()
        listener.onLayoutChanged()
    }

    /** Sets the rows and columns, places the tiles, and puts an empty slot wherever no block lies. */
    private fun relayout() {
        // Widths in percent of the weight sum: columns weighted 1, 1 and 2 take 25, 25 and 50.
        columnConstraints.setAll(spec.columns.map { ColumnConstraints().apply { percentWidth = 100 * it / spec.columns.sum() } })
        rowConstraints.setAll(spec.rows.map { RowConstraints().apply { percentHeight = 100 * it / spec.rows.sum() } })
        // Every block has a tile, since blocks and tiles are added together.
        for (ref in refs) setConstraints(tiles.getValue(ref.id), ref.column, ref.row, ref.columnSpan, ref.rowSpan)
        // Empty slots are rebuilt from scratch, since any block change can free or cover slots.
        children.removeAll(free.values)
        free.clear()
        for (row in spec.rows.indices) for (column in spec.columns.indices) {
            val point = BlockPoint(row, column)
            if (refs.none { it.covers(row, column, 1, 1) }) free[point] = slot(point)
        }
        // Empty slots go first in the children, so tiles are drawn above them.
        children.addAll(0, free.values)
        // Selected slots that a block now covers leave the selection.
        slots.retainAll(free.keys)
        showSelection()
    }

    private fun showSelection() {
        tiles.forEach { (id, tile) -> tile.pseudoClassStateChanged(SELECTED, id == selectedId) }
        free.forEach { (point, slot) -> slot.pseudoClassStateChanged(SELECTED, point in slots) }
    }

    /** A block's tile: its header (moved by dragging), its content, and the corner that resizes it. */
    private fun tile(ref: BlockRef): BorderPane {
        val id = ref.id
        val header = HBox(4.0, Label(listener.containerNameFor(ref))).apply {
            styleClass += "dashboard-tile-header"
            children += listener.headerGraphics(ref)
            setOnMousePressed { e ->
                val at = slotAt(e.sceneX, e.sceneY)
                // Only in edit mode, with the primary button, over a slot. The grab is the slot's
                // offset in the block: pressing slot (3, 2) of a block at (2, 1) grabs (1, 1), and
                // dragging to (5, 4) then moves the block to (4, 3).
                if (modified.get() && e.button == MouseButton.PRIMARY && at != null) {
                    val block = ref(id)
                    drag = Drag(id, BlockPoint(at.row - block.row, at.column - block.column), false)
                    e.consume()
                }
            }
            // A double-click opens the editor, in edit mode or not.
            setOnMouseClicked { e -> if (e.button == MouseButton.PRIMARY && e.clickCount == 2) listener.editCell(ref(id)) }
        }
        val grip = Region().apply {
            styleClass += "dashboard-resize-grip"
            // Keeps its own size instead of filling the bottom edge.
            setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE)
            visibleProperty().bind(modified)
            // Outside edit mode the grip is hidden and takes no space.
            managedProperty().bind(modified)
            setOnMousePressed { e ->
                if (e.button == MouseButton.PRIMARY) {
                    // A resize does not use the grab point.
                    drag = Drag(id, BlockPoint(0, 0), true)
                    e.consume()
                }
            }
        }
        BorderPane.setAlignment(grip, Pos.BOTTOM_RIGHT)
        return BorderPane(listener.createCell(ref), header, null, grip, null).apply {
            styleClass += "dashboard-tile"
            // A tile takes the size of its cells, however large its content would like to be.
            setMinSize(0.0, 0.0)
            // Content larger than the tile is cut at its edges; the clip follows the tile's size.
            clip = Rectangle().also { it.widthProperty().bind(widthProperty()); it.heightProperty().bind(heightProperty()) }
            setOnMouseClicked { e ->
                if (e.button == MouseButton.PRIMARY) {
                    // Consumed so a grid this one lies in does not also select.
                    e.consume()
                    select(id)
                    this@DashboardContainer.requestFocus()
                }
            }
            setOnContextMenuRequested { e ->
                val block = ref(id)
                // Block items first, then the canvas items at the block's top left slot.
                showMenu(listener.cellMenuItems(block) + listener.canvasMenuItems(block.column, block.row, block), e)
            }
        }
    }

    /** An empty slot: a press selects it (with shift, up to the last one), and a click opens the quick menu. */
    private fun slot(point: BlockPoint) = Region().apply {
        styleClass += "dashboard-free-slot"
        // Each empty slot covers one slot.
        setConstraints(this, point.column, point.row)
        setOnMousePressed { e ->
            if (e.button == MouseButton.PRIMARY) {
                e.consume()
                // Shift extends from the last anchor; otherwise, or with no anchor yet, the
                // selection starts at this slot.
                val from = anchor?.takeIf { e.isShiftDown } ?: point
                selectSlots(from, point)
                // The drag keeps the anchor, so dragging stretches the rectangle from it.
                drag = Drag(null, from, false)
                this@DashboardContainer.requestFocus()
            }
        }
        setOnMouseClicked { e ->
            e.consume()
            // Opens only on a still click without shift, so drag-selecting or extending does not
            // open the menu.
            if (e.button == MouseButton.PRIMARY && e.isStillSincePress && !e.isShiftDown) listener.showCanvasMenu(point.column, point.row)
        }
        setOnContextMenuRequested { e ->
            showMenu(listener.canvasMenuItems(point.column, point.row, null) + strings.menuItem("editContainer") { listener.editContainer() }, e)
        }
    }

    /** Selects the free slots in the rectangle between two slots. */
    private fun selectSlots(from: BlockPoint, to: BlockPoint) {
        anchor = from
        // Selecting free slots clears the block selection.
        selectedId = null
        slots.clear()
        // Only free slots count; slots under blocks inside the rectangle stay unselected.
        slots += free.keys.filter {
            it.row in minOf(from.row, to.row)..maxOf(from.row, to.row) && it.column in minOf(from.column, to.column)..maxOf(from.column, to.column)
        }
        showSelection()
    }

    /** Follows a drag to a slot; a move or resize that leaves the grid or overlaps another block is refused. */
    private fun dragTo(current: Drag, at: BlockPoint) {
        val id = current.id
        if (id == null) {
            selectSlots(current.grab, at)
            return
        }
        val old = ref(id)
        // Spans never fall below 1: a block at (1, 1) with the pointer at (3, 4) becomes 3 rows by
        // 4 columns, and a pointer above or left of it gives 1.
        val new = if (current.resize) old.copy(rowSpan = maxOf(1, at.row - old.row + 1), columnSpan = maxOf(1, at.column - old.column + 1))
        else old.copy(row = at.row - current.grab.row, column = at.column - current.grab.column)
        // Checked against the other blocks only, so a block may overlap its own old place. An
        // unchanged block leaves moved unset.
        if (new == old || !BlockMap(spec, refs - old).isFree(new.row, new.column, new.rowSpan, new.columnSpan)) return
        // Replaced in place, so the blocks keep their order.
        refs[refs.indexOf(old)] = new
        current.moved = true
        // The listener hears of the change on release, not at every step.
        relayout()
    }

    private fun showMenu(items: List<MenuItem>, e: ContextMenuEvent) {
        e.consume()
        // The event is consumed even when there is no item and no menu shows.
        if (items.isNotEmpty()) ContextMenu(*items.toTypedArray()).show(this, e.screenX, e.screenY)
    }

    companion object {
        /** The look of the dashboard's grids and of its quick menu. */
        val stylesheet: String = DashboardContainer::class.java.getResource("DashboardContainer.css")!!.toExternalForm()

        private val SELECTED = PseudoClass.getPseudoClass("selected")
        private val EDITING = PseudoClass.getPseudoClass("editing")
        private val strings = LocalizedStrings(DashboardContainer::class, DashboardContainer)
    }
}
