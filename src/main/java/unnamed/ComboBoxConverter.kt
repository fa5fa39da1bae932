/*
 * Converts data sources to their titles and back by searching the combo box items.
 */
package unnamed

import javafx.scene.control.ComboBox
import javafx.util.StringConverter

class ComboBoxConverter internal constructor(private val comboBox: ComboBox<DataSource>) : StringConverter<DataSource>() {

    override fun toString(value: DataSource?) = itemLabel(value)

    override fun fromString(string: String) = findItemByLabel(string)

    private fun itemLabel(source: DataSource?): String {
        return source?.title ?: ""
    }

    /**
     * Returns the first item with an exactly equal title, so duplicate titles resolve to the
     * earliest; no match gives null.
     */
    private fun findItemByLabel(title: String): DataSource? {
        for (item in comboBox.items) {
            if (item?.title == title) return item
        }
        return null
    }
}
