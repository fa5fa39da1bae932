/*
 * Describes a property slot; remainingFor gives the entry's options minus this spec's exclusions.
 */
package unnamed

class PropertySpec(
    val type: SlotKind,
    val name: String,
    val body: SlotMultiplicity,
    val important: Boolean,
    val exclusions: List<String>,
) {
    fun remainingFor(entry: SlotEntry): Set<String> = entry.options - exclusions.toSet()
}
