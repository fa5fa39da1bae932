package unnamed

import javafx.geometry.Pos
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.Tooltip
import javafx.scene.control.TreeCell
import javafx.scene.layout.HBox

/**
 * A cell of the sources tree: an entry's icon, name and badges, and for a source its run status.
 * A double click edits a source, an entry with a description drags out as that text, and a right
 * click selects the cell before the menu opens.
 */
internal class ItemTreeCell(private val pane: SourcesPane) : TreeCell<Any>() {

    /**
     * The owner is this cell, so the texts come from this class's own bundle first.
     */
    private val strings = LocalizedStrings(ItemTreeCell::class, this)

    init {
        onMouseClicked = DoubleClickHandler(this, pane)
        onDragDetected = CellDragStartHandler(this)
        onContextMenuRequested = ContextMenuSelectHandler(this)
    }

    override fun updateItem(item: Any?, empty: Boolean) {
        super.updateItem(item, empty)
        // The content lives in the graphic; clearing text keeps a reused cell from showing an
        // earlier item's text.
        text = null
        val entry = item as? SourceEntry
        // Cells are reused, so an empty cell or an item that is not an entry must drop the last
        // item's graphic and tooltip.
        if (empty || entry == null) {
            graphic = null
            tooltip = null
            return
        }
        val icon = when (entry) {
            is TypedSourceEntry -> entry.icon
            is DatabaseSourceEntry -> entry.icon
            else -> null
        }
        val box = HBox(4.0).apply { alignment = Pos.CENTER_LEFT }
        icon?.let { box.children += it.toNode() }
        box.children += Label(entry.name).apply {
            // Mnemonic parsing is off so an underscore in a name shows as written.
            isMnemonicParsing = false
            // A source whose query is unavailable shows its name muted.
            if ((entry as? ChildSourceEntry)?.query == QueryDefinition.UNAVAILABLE) styleClass += "text-muted"
        }
        entry.description?.let { description ->
            pane.badges(description).forEach { box.children += Label(it).apply { styleClass += "dashboard-badge" } }
        }
        if (entry is ChildSourceEntry) {
            statusNode(entry)?.let { box.children += it }
            // The note says why the source is unavailable or cannot run, or how its last run failed.
            (entry.tooltip ?: strings.text("cannotRun.text").takeIf { entry.state == NodeKind.CANNOT_RUN })?.let { box.children += note(it) }
        }
        accessibleText = entry.name
        graphic = box
        tooltip = entry.tooltip?.let { Tooltip(it) }
    }

    /** The run control of a source: a link that runs it, or progress while it runs. */
    private fun statusNode(entry: ChildSourceEntry) = when (entry.state) {
        // No run control here; a source that cannot run gets the muted note instead.
        NodeKind.NONE, NodeKind.CANNOT_RUN -> null
        NodeKind.RUN -> Hyperlink(strings.text("run.text")).apply {
            id = "runSource"
            isFocusTraversable = false
            setOnAction { pane.runSource(entry.source) }
        }
        // A fixed 14 by 14 size keeps the spinner from making the row taller.
        NodeKind.RUNNING -> ProgressIndicator().apply { setPrefSize(14.0, 14.0); setMaxSize(14.0, 14.0) }
    }

    private fun note(text: String) = Label(text).apply {
        styleClass += "text-muted"
        isMnemonicParsing = false
    }
}
