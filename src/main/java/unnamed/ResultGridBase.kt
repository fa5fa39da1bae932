package unnamed

import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView

/**
 * The grid of a [ResultViewBase]: the columns and rows of the view's model, with a context menu that
 * copies them to the clipboard through the view's `clipboardCopy*` methods.
 */
abstract class ResultGridBase(private val view: ResultViewBase) : TableView<List<Any?>>() {

    init {
        placeholder = Label(view.bundle.text("noRows.text"))
        contextMenu = ContextMenu().apply {
            items.setAll(view.bundle.menuItems("clipboardCopy", "clipboardCopyCSV", "clipboardCopyCST", "clipboardCopyCSP", "clipboardCopyJSON", "clipboardCopyMD", "clipboardCopyXML"))
        }
    }

    /** Offers [value] with [items] to the grid; true when the grid took it. */
    abstract fun extend(items: List<*>, value: Any?, flag: Boolean): Boolean

    /**
     * Shows the model's columns and rows. The rows are copied, because the next run clears the model
     * while this result is still shown.
     */
    fun showLoaded() {
        val model = view.model
        val nullText = view.bundle.text("nullValue.text")
        // Replaces every column, so the previous result's columns are dropped.
        columns.setAll(model.columnNames.mapIndexed { c, name ->
            TableColumn<List<Any?>, Any?>(name).apply {
                // The model index, which the exporter reads to find this column's value after
                // columns are reordered.
                userData = c
                setCellValueFactory { SimpleObjectProperty(it.value[c]) }
                setCellFactory {
                    object : TableCell<List<Any?>, Any?>() {
                        override fun updateItem(item: Any?, empty: Boolean) {
                            super.updateItem(item, empty)
                            // A null value shows the localized null text, while an empty row shows
                            // nothing.
                            text = if (empty) null else item?.toString() ?: nullText
                        }
                    }
                }
            }
        })
        // Each row is copied as columnCount values, matching the indexes given to the columns
        // above.
        val rows: Collection<List<Any?>> = (0 until model.rowCount).map { r -> (0 until model.columnCount()).map { c -> model.valueAt(r, c) } }
        items.setAll(rows)
    }
}
