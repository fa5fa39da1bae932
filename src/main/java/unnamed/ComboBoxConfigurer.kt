/*
 * Wires a data source combo box with indented cells for the dropdown list, an unindented button
 * cell and a title-based converter.
 */
package unnamed

import javafx.scene.control.ComboBox
import javafx.scene.control.ListView

object ComboBoxConfigurer {
    fun configure(box: ComboBox<DataSource>) {
        box.setCellFactory { view -> createCell(box, view) }
        box.buttonCell = ComboBoxCell(box, false)
        box.converter = ComboBoxConverter(box)
    }

    private fun createCell(box: ComboBox<DataSource>, view: ListView<DataSource>) = ComboBoxCell(box, true)
}
