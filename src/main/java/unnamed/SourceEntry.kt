package unnamed

// An entry in the sources list, with an optional description and tooltip.
sealed class SourceEntry(val name: String) {

	/**
	 * Defaults to null; subclasses override these to supply their own values.
	 */
	open val description: String? = null
	open val tooltip: String? = null
	override fun toString(): String = name
}
