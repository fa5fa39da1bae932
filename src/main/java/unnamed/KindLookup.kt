/*
 * Returns the first ElementKind whose label equals name, or null when none does.
 */
package unnamed

object KindLookup {
    fun findByName(name: String?): ElementKind? = ElementKind.all.firstOrNull { it.label == name }
}
