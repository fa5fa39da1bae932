/*
 * Returns the first PaneLayout whose label equals name, or null when none does.
 */
package unnamed

object ValueLookup {
    fun findByName(name: String?): PaneLayout? = PaneLayout.all.firstOrNull { it.label == name }
}
