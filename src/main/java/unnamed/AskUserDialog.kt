/*
 * Builds a form from the fields of an AskUserArguments and turns the pressed button into an
 * AskUserResult. Each field becomes a FormRow, which holds an optional label, an input node and a
 * closure that reads that input. The rows are built once, laid out below the message, and read
 * back by the result converter only when OK is pressed. showAndAwait throws when showDialog yields
 * no result.
 */
package unnamed

import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserArguments
import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserField
import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserResult
import com.wisecoders.dbschema.ai.domain.tool.askuser.FieldValue
import com.wisecoders.dbschema.ai.domain.tool.askuser.PressedButton

import javafx.collections.FXCollections
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.stage.Window
import javafx.util.Callback

/**
 * A form built from the fields of an [AskUserArguments]: a text field, a choice box or a
 * check box per field, each read back by the field's name.
 *
 * OK answers [PressedButton.OK] with the value of every field; any other button answers
 * [PressedButton.CANCEL] without values.
 */
internal class AskUserDialog(
    owner: Window?,
    arguments: AskUserArguments
) : BaseDialog2<AskUserResult>(owner, dialogIdFor(owner)) {

    private val messageLabel = Label(arguments.message).apply {
        isWrapText = true
        limitWidth(420.0)
    }

    /**
     * Built once and in field order, so the nodes placed in the grid are the same ones buildResult
     * reads, and the values come back in the order of arguments.fields.
     */
    private val rows: List<FormRow> = arguments.fields.map(::createRow)

    init {
        title = arguments.title
        // The converter decides the answer from the pressed button, so the inputs are read only at
        // that point.
        resultConverter = Callback { buttonType -> buildResult(buttonType) }
    }

    fun showAndAwait(): AskUserResult {
        return showDialog().orElseThrow { noResultError() }
    }

    override fun createContentPane(): Node {
        val grid = withPadding(withGaps(GridPane()))
        // The message takes row 0, so field rows are shifted down by one: the field at index 0
        // goes in row 1.
        val content = placeNode(withColumns(grid, -2, -1), messageLabel, "0,0,1,0,f,c")

        rows.forEachIndexed { index, row ->
            row.label?.let { placeNode(content, it, "0,${index + 1},r,c") }
            // Checkbox rows have no label, so their column 0 stays empty.
            placeNode(content, row.node, "1,${index + 1},f,c")
        }
        return content
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    private fun createRow(field: AskUserField): FormRow {
        return when (field) {
            is AskUserField.Text -> {
                // A missing default gives an empty text field rather than null.
                val input = TextField(field.defaultValue ?: "")
                FormRow(Label(field.label), input) { textValue(field, input) }
            }

            is AskUserField.Choice -> {
                val input = ComboBox(FXCollections.observableArrayList(field.options))
                // With a first option selected, OK finds a value to read. With no options there is
                // no selection, and choiceValue throws on OK.
                input.selectionModel.selectFirst()
                FormRow(Label(field.label), input) { choiceValue(input, field) }
            }

            is AskUserField.Checkbox -> {
                // The checkbox shows the field label itself, so the row gets no separate Label.
                // Mnemonic parsing is off, so an underscore in the label stays as typed.
                val input = CheckBox(field.label).also { it.isMnemonicParsing = false }
                FormRow(null, input) { checkboxValue(field, input) }
            }
        }
    }

    private fun noResultError(): IllegalStateException {
        return IllegalStateException("the form of dialog $dialogId never showed, so the user answered nothing")
    }

    private fun buildResult(buttonType: ButtonType?): AskUserResult {
        // A null button type and any button whose data is not OK_DONE both give CANCEL.
        return if (buttonType?.buttonData == ButtonBar.ButtonData.OK_DONE) {
            AskUserResult(PressedButton.OK, rows.map { it.value() })
        } else {
            AskUserResult(PressedButton.CANCEL)
        }
    }

    /**
     * The cast holds because createRow passes only Text fields here.
     */
    private fun textValue(field: AskUserField, input: TextField): FieldValue {
        return FieldValue.TextValue(
            name = (field as AskUserField.Text).name,
            value = input.text
        )
    }

    private fun choiceValue(input: ComboBox<String>, field: AskUserField): FieldValue {
        // The cast holds because createRow passes only Choice fields here.
        val choice = field as AskUserField.Choice
        return FieldValue.ChoiceValue(
            name = choice.name,
            value = input.value ?: error("the choice field \"${choice.name}\" has no option selected")
        )
    }

    private fun checkboxValue(field: AskUserField, input: CheckBox): FieldValue {
        return FieldValue.CheckboxValue(
            name = (field as AskUserField.Checkbox).name,
            value = input.isSelected
        )
    }

    private class FormRow(
        val label: Label?,
        val node: Node,
        val value: () -> FieldValue
    )
}
