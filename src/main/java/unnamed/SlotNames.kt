package unnamed

/** The test for {{column}} templates in slot entries. */
object SlotNames {
    /** True for a `{{column}}` template: a column named in double braces. */
    fun isTemplate(name: String): Boolean = name.length > 4 && name.startsWith("{{") && name.endsWith("}}")
}
