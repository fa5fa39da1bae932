package unnamed

/** The test for {{column}} templates in slot entries. */
object SlotNames {
    /** True for a `{{column}}` template: a column named in double braces. */
    fun isTemplate(s: String): Boolean = s.length > 4 && s.startsWith("{{") && s.endsWith("}}")
}
