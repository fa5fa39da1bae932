/*
 * Dialog that asks for a new data source's name and kind, builder or SQL, and returns them as a
 * NamedBinding. A string binding validates the trimmed name on every edit, and its message feeds
 * the problem label and disables OK while non-null. Changes to the label's text schedule a window
 * resize so the wrapped message fits. Apply reads the field and the selected toggle into the
 * result.
 */
package unnamed

import java.util.concurrent.Callable

import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.value.ObservableValue
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.Toggle
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.Window

import org.controlsfx.control.SegmentedButton

class NewSourceDialog(
        window: Window,
        private val rules: ContainerSpace
) : BaseDialog2<NamedBinding>(window, dialogIdFor(window)) {
    private val nameField = TextField()
    private val builderKind = rx.toggle("builderKind", true, false)
    private val sqlKind = rx.toggle("sqlKind", false, false)
    private val kindButtons = SegmentedButton(builderKind, sqlKind)
    private val problemLabel = Label()
    /**
     * Holds null for an acceptable name or a localized problem message, and recomputes only when
     * the field text changes.
     */
    private val nameProblem = Bindings.createStringBinding(Callable { currentNameProblem(this) }, nameField.textProperty())

    override fun createContentPane(): Node {
        nameField.id = "sourceNameField"
        kindButtons.id = "sourceKind"
        // Clicking the selected segment deselects it; restoring the old toggle keeps one kind
        // selected.
        kindButtons.toggleGroup.selectedToggleProperty().addListener { value, oldValue, newValue ->
            syncKindToggle(this, value, oldValue, newValue)
        }

        problemLabel.id = "nameProblem"
        problemLabel.styleClass.add("text-muted")
        problemLabel.isWrapText = true
        problemLabel.maxWidth = Double.MAX_VALUE
        // Negative infinity is the JavaFX use-pref-size value, so the wrapped label is not
        // squeezed below its text height.
        problemLabel.minHeight = Double.NEGATIVE_INFINITY
        problemLabel.isMnemonicParsing = false
        problemLabel.textProperty().bind(Bindings.createStringBinding(Callable { problemText(this) }, nameProblem))
        // runLater defers the resize until after this change is handled, so the pane's preferred
        // height reflects the new text.
        problemLabel.textProperty().addListener { value, oldValue, newValue ->
            onNameChanged(this, value, oldValue, newValue)
        }

        val pane = GridPane()
        pane.hgap = 8.0
        pane.vgap = 8.0
        pane.padding = Insets(4.0, 0.0, 4.0, 0.0)
        pane.columnConstraints.addAll(
                ColumnConstraints().apply { minWidth = Double.NEGATIVE_INFINITY },
                ColumnConstraints().apply { hgrow = Priority.ALWAYS }
        )
        pane.addRow(0, rx.labeled("sourceName", nameField), nameField)
        pane.add(problemLabel, 1, 1)
        pane.add(kindButtons, 1, 2)
        BaseDialog.applyWidth(pane, 460.0)
        setInitFocusedNode(nameField)
        return pane
    }

    override fun createButtons() {
        // OK stays disabled while nameProblem holds a problem message.
        addOkButton().disableProperty().bind(nameProblem.isNotNull)
        addCancelButton()
    }

    override fun apply(): DialogResult {
        // Anything other than the SQL toggle, including the initial builder selection, yields
        // BUILDER.
        val kind = if (sqlKind.isSelected) BindingTarget.SQL else BindingTarget.BUILDER
        result = NamedBinding(nameField.text.trim(), kind)
        return DialogResult.CLOSE
    }

    // Grows the window when the problem label needs more height.
    private fun resizeWindow() {
        val scene = dialogPane.scene ?: return
        val window = scene.window ?: return
        // The window only grows: with a pane height of 200 and a preferred height of 230, it gains
        // 30 pixels.
        val prefHeight = dialogPane.prefHeight(dialogPane.width)
        if (prefHeight > dialogPane.height) {
            window.height = window.height + (prefHeight - dialogPane.height)
        }
    }

    fun validateName(name: String): String? {
        if (name.isEmpty()) return rx.text("nameEmpty.text")
        val problem = NameValidator.validate(rules, null, name) ?: return null
        // The problem's name, lowercased, selects the message key, so a name ABC reads
        // nameProblem.abc.text.
        val problemKey = problem.name.lowercase()
        return rx.text("nameProblem.$problemKey.text")
    }

    private fun currentNameProblem(dialog: NewSourceDialog): String? {
        // A null text counts as empty, giving the empty-name message.
        return dialog.validateName(dialog.nameField.text?.trim().orEmpty())
    }

    private fun syncKindToggle(dialog: NewSourceDialog, value: ObservableValue<*>, oldToggle: Toggle?, newToggle: Toggle?) {
        if (newToggle == null) dialog.kindButtons.toggleGroup.selectToggle(oldToggle)
    }

    private fun problemText(dialog: NewSourceDialog) = dialog.nameProblem.get().orEmpty()

    private fun refreshWindowSize(dialog: NewSourceDialog) = dialog.resizeWindow()

    private fun onNameChanged(dialog: NewSourceDialog, value: ObservableValue<*>, oldText: String?, newText: String?) {
        Platform.runLater { refreshWindowSize(dialog) }
    }
}
