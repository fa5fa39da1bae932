/*
 * Renders a data source in a combo box as its title with a kind badge on the right. The indented
 * variant, used for list rows, shifts each entry by its depth, and the unindented one shows the
 * prompt text when empty.
 */
package unnamed

import javafx.geometry.Insets
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell

internal class ComboBoxCell(
        private val comboBox: ComboBox<DataSource>,
        private val indented: Boolean
) : ListCell<DataSource>() {

    override fun updateItem(item: DataSource?, empty: Boolean) = updateCell(item, empty)

    protected fun updateCell(source: DataSource?, empty: Boolean) {
        super.updateItem(source, empty)
        isMnemonicParsing = false
        contentDisplay = ContentDisplay.RIGHT
        if (empty) {
            val promptText = comboBox.promptText
            text = if (!indented) promptText else null
            graphic = null
        } else {
            // Depth counts the parents up the chain; a source with a parent and a grandparent
            // gives 2, so left padding is 4 + 2 × 16 = 36.
            val count = generateSequence(source?.parent) { parentOf(it) }.count()
            if (indented) padding = Insets(4.0, 4.0, 4.0, 4.0 + count * 16.0)
            if (source == null) {
                text = comboBox.promptText
                graphic = null
            } else {
                text = source.title
                val kind = source.bindingTarget.kind()
                graphic = Label(kind).also { it.styleClass.add("dashboard-badge") }
            }
        }
    }

    private fun parentOf(source: DataSource): DataSource? {
        return source.parent
    }
}
