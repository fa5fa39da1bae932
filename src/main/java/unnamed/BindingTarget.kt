package unnamed

/** The kind of a source's text: SQL, a builder line, or a `%` line of an unknown kind. */
enum class BindingTarget(val label: String?) {
    /**
     * A null label makes kind() fall back to the lowercased name, so SQL shows as "sql".
     */
    SQL(null),
    BUILDER("builder"),
    UNKNOWN(null);

    /** The name shown for the kind. */
    fun kind(): String = label ?: name.lowercase()

    companion object {
        // In declaration order: SQL, BUILDER, UNKNOWN.
        val all: List<BindingTarget> = entries
    }
}
