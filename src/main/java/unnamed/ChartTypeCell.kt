package unnamed

import javafx.scene.control.ListCell

/** A cell of the chart type combo, showing the type's name from the dialog's texts. */
class ChartTypeCell(dialog: BaseDialog2<*>) : ListCell<ChartType>() {
    private val converter = ChartTypeConverter(dialog)

    override fun updateItem(item: ChartType?, empty: Boolean) {
        // The super call keeps the cell's empty state right.
        super.updateItem(item, empty)
        // Cells are reused, so an empty cell clears its text instead of keeping the last type's.
        text = if (empty || item == null) null else converter.toString(item)
    }
}
