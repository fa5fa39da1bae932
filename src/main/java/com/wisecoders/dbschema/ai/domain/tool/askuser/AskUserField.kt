/*
 * Describes one form field by its name and label: text fields hold an optional default, choice
 * fields hold their options.
 */
package com.wisecoders.dbschema.ai.domain.tool.askuser

/** One field of the form. */
sealed class AskUserField(val name: String, val label: String) {
    class Text(name: String, label: String, val defaultValue: String?) : AskUserField(name, label)
    class Choice(name: String, label: String, val options: List<String>) : AskUserField(name, label)
    class Checkbox(name: String, label: String) : AskUserField(name, label)
}
