/*
 * Returns the first SlotKind whose label equals name, or null when none does.
 */
package unnamed

object OptionLookup {
    fun findByName(name: String?): SlotKind? = SlotKind.all.firstOrNull { it.label == name }
}
