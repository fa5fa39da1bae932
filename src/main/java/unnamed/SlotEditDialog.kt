package unnamed

import javafx.collections.FXCollections
import javafx.scene.Node
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.layout.GridPane
import javafx.scene.paint.Color
import javafx.stage.Window

/**
 * Edits one slot entry of [spec]'s slot: its column or {{column}} template and its colour. An entry
 * whose colour is left at [defaultColor] keeps no colour of its own, so it goes on taking the
 * palette colour of its position.
 */
class SlotEditDialog(
    owner: Window,
    spec: SlotSpec,
    private val entry: SlotEntry,
    columns: List<String>,
    private val defaultColor: Color,
    title: String,
) : BaseDialog2<SlotEntry>(owner, dialogIdFor(owner)) {

    private val columnCombo = ComboBox(FXCollections.observableArrayList(columns)).apply {
        id = "columnCombo"
        isEditable = true
        value = entry.name
        // The editor text is set too, as the OK button and [apply] read the editor, not the
        // combo's value.
        editor.text = entry.name
        maxWidth = Double.MAX_VALUE
    }

    /**
     * A missing or unknown colour name opens the picker at the default colour.
     */
    private val colorPicker = ColorPicker(SlotPalette.colorNamed(entry.colorName) ?: defaultColor).apply { id = "colorPicker" }

    init {
        this.title = title
    }

    override fun createContentPane(): Node {
        val grid = withColumns(withPadding(withGaps(GridPane())), -2, -1)
        grid.addRow(0, rx.labelFor("column", columnCombo), columnCombo)
        grid.addRow(1, rx.labelFor("color", colorPicker), colorPicker)
        setInitFocusedNode(columnCombo)
        return grid
    }

    override fun createButtons() {
        // The typed text counts, as an editable combo commits its value only on Enter or focus loss.
        addOkButton().disableProperty().bind(columnCombo.editor.textProperty().isEmpty)
        addCancelButton()
    }

    override fun apply(): DialogResult {
        val color = colorPicker.value
        // An entry without its own colour keeps none while the picker stays at the default. Any
        // other choice is stored as #rrggbb, even if it equals the default.
        val colorName = if (entry.colorName == null && color == defaultColor) null else SlotPalette.webName(color)
        result = entry.copy(
            name = columnCombo.editor.text.trim(),
            colorName = colorName,
        )
        return DialogResult.CLOSE
    }

    /** The edited entry; null when cancelled. */
    fun showAndGet(): SlotEntry? = showDialog().orElse(null)
}
