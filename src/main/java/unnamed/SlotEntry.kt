package unnamed

/**
 * One entry of a chart slot: a column name or a {{column}} template, its colour and its options.
 */
data class SlotEntry(
    val kind: SlotKind,
    val name: String?,
    val colorName: String? = null,
    val options: Set<String> = emptySet(),
) {
    /**
     * The same entry with only [options] replaced.
     */
    fun copyWith(options: Set<String>): SlotEntry = copy(options = options)
}
