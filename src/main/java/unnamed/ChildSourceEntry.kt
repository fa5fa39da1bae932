package unnamed

// An entry for a child source, with the query it belongs to and its own tooltip.
class ChildSourceEntry(val source: DataSource, val query: QueryDefinition, val state: NodeKind, private val ownTooltip: String?) : SourceEntry(source.name) {

	/**
	 * Backed by a separate property so the base tooltip stays null while this entry supplies its
	 * own.
	 */
	override val tooltip: String? get() = ownTooltip
}
