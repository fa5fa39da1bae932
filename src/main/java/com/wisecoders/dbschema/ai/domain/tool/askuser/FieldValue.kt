package com.wisecoders.dbschema.ai.domain.tool.askuser

/** The value of one field, by the field's name. */
sealed class FieldValue {
    /**
     * This equals the name of the AskUserField the value answers.
     */
    abstract val name: String

    data class TextValue(override val name: String, val value: String) : FieldValue()
    /**
     * ChoiceValue holds the chosen option as text.
     */
    data class ChoiceValue(override val name: String, val value: String) : FieldValue()
    data class CheckboxValue(override val name: String, val value: Boolean) : FieldValue()
}
