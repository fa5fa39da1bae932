package unnamed

// An entry for a connection's source, carrying its own description and tooltip.
class DatabaseSourceEntry(name: String, val icon: IConnectionProvider?, private val connectionDescription: String?, private val connectionTooltip: String?) : SourceEntry(name) {

	/**
	 * Getters return the constructor values, either of which may be null.
	 */
	override val description: String? get() = connectionDescription
	override val tooltip: String? get() = connectionTooltip

}
