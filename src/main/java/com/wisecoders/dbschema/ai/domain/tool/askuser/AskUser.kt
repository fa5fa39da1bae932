package com.wisecoders.dbschema.ai.domain.tool.askuser

/** What the assistant asks the user: a message and a form of fields. */
class AskUserArguments(val title: String?, val message: String, val fields: List<AskUserField>)

/** One field of the form. */
sealed class AskUserField(val name: String, val label: String) {
    class Text(name: String, label: String, val defaultValue: String?) : AskUserField(name, label)
    class Choice(name: String, label: String, val options: List<String>) : AskUserField(name, label)
    class Checkbox(name: String, label: String) : AskUserField(name, label)
}

enum class PressedButton { OK, CANCEL }

/** The button the user pressed and, for OK, the value of every field. */
data class AskUserResult(val pressed: PressedButton, val values: List<FieldValue> = emptyList())

/** The value of one field, by the field's name. */
sealed class FieldValue {
    abstract val name: String

    data class TextValue(override val name: String, val value: String) : FieldValue()
    data class ChoiceValue(override val name: String, val value: String) : FieldValue()
    data class CheckboxValue(override val name: String, val value: Boolean) : FieldValue()
}
