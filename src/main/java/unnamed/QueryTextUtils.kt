package unnamed

/**
 * Text that is blank after trimming counts as no query.
 */
object QueryTextUtils {
    /**
     * The query that [source] runs, trimmed: its SQL text, or for a builder source the SELECT its
     * builder makes; null when there is none, so nothing runs.
     */
    fun queryOf(source: DataSource): String? =
        (if (source.bindingTarget == BindingTarget.BUILDER) source.builderQuery()?.sql() else source.text)
            ?.trim()?.takeIf { it.isNotEmpty() }
}
