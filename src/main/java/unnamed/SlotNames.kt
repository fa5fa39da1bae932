package unnamed

/**
 * The option names a slot entry may carry, and the test for {{column}} templates. The chart tile
 * honours each option; [ChartCatalog] excludes the ones a slot has no use for.
 */
object SlotNames {
    /** X and SPLIT: categories, or split series, in ascending order instead of their order in the rows. */
    const val SORTED = "sorted"

    /** Y: a null value counts as zero instead of leaving its point out. */
    const val NULL_AS_ZERO = "nullAsZero"

    /** Every option, in the order the slot edit dialog shows them. */
    val options: List<String> = listOf(SORTED, NULL_AS_ZERO)

    /** True for a `{{column}}` template: a column named in double braces. */
    fun isTemplate(s: String): Boolean = s.length > 4 && s.startsWith("{{") && s.endsWith("}}")
}
