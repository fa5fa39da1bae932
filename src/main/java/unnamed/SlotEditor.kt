package unnamed

import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle

/**
 * Edits the entries of one chart slot in place: a row per entry with its colour swatch, an edit and
 * a remove button, and below them a picker that adds a column or a typed {{column}} template. A
 * slot of one entry replaces its entry when another is added. Every change ends in [onSplitChanged].
 */
class SlotEditor(
    val spec: SlotSpec,
    private val strings: LocalizedStrings,
    private val entries: MutableList<SlotEntry>,
    private val options: () -> List<String>,
    private val isAllowed: (String) -> Boolean,
    private val colorAt: (Int) -> Color?,
    private val editSlot: (Int, SlotEntry) -> SlotEntry?,
    private val onSplitChanged: () -> Unit,
) : VBox(4.0) {

    private val rows = VBox(4.0)

    private val picker = ComboBox<String>().apply {
        id = "slotPicker"
        isEditable = true
        promptText = strings.text("slotPick.text")
        maxWidth = Double.MAX_VALUE
        // The offered names follow the data loaded last, so they are read each time the list opens.
        setOnShowing { items.setAll(options()) }
    }

    private val hint = Label().apply {
        styleClass += "text-muted"
        isWrapText = true
    }

    init {
        val addButton = strings.button("addEntry") { add(picker.editor.text.trim()) }
        HBox.setHgrow(picker, Priority.ALWAYS)
        // Starts hidden and unmanaged, so the hint takes no space until shown.
        setSplitHint(false, "")
        children.addAll(rows, HBox(6.0, picker, addButton), hint)
        showEntries()
    }

    /** Shows [text] under the editor while [shown]. */
    fun setSplitHint(shown: Boolean, text: String) {
        hint.text = text
        hint.isVisible = shown
        hint.isManaged = shown
    }

    /** Adds [name] as a new entry; a name the slot does not allow is refused. */
    private fun add(name: String) {
        // Empty or refused text leaves the entries and the typed text as they were.
        if (name.isEmpty() || !isAllowed(name)) return
        // A ONE slot holds a single entry, so adding replaces it instead of appending.
        if (spec.body == SlotBody.ONE) entries.clear()
        entries += SlotEntry(spec.type, name)
        picker.value = null
        picker.editor.clear()
        changed()
    }

    /** Replaces the entry at [index] by its edited copy; a cancelled edit or a refused new name changes nothing. */
    private fun edit(index: Int) {
        val entry = entries[index]
        val edited = editSlot(index, entry) ?: return
        val name = edited.name
        // An unchanged name is kept even if it is no longer allowed. A changed name must be
        // non-null and allowed.
        if (name != entry.name && (name == null || !isAllowed(name))) return
        entries[index] = edited
        changed()
    }

    private fun remove(index: Int) {
        entries.removeAt(index)
        changed()
    }

    private fun changed() {
        // The rows are rebuilt before the callback, so they already match the entries when the
        // listener runs.
        showEntries()
        onSplitChanged()
    }

    private fun showEntries() {
        rows.children.setAll(entries.mapIndexed { index, entry ->
            val swatch = Rectangle(12.0, 12.0, colorAt(index) ?: Color.TRANSPARENT).apply { stroke = Color.GRAY }
            val name = Label(entry.name ?: "").apply { maxWidth = Double.MAX_VALUE }
            HBox.setHgrow(name, Priority.ALWAYS)
            // The handlers capture the index. Every change rebuilds all rows, so these indices
            // always match the list.
            val edit = strings.button("editEntry") { edit(index) }
            val remove = strings.button("removeEntry") { remove(index) }
            HBox(6.0, swatch, name, edit, remove).apply { alignment = Pos.CENTER_LEFT }
        })
    }
}
