package unnamed

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The placeholder engine: binds each {{name}} of a source's text as a `?` parameter.
 *
 * A name is looked up first among the variables in scope (the context's, then the dashboard's and
 * its root pane's), then among the columns of the source's ancestors, nearest first. An ancestor's
 * columns are its row in the context (the table copy the node is drawn in), else its first row as
 * the loader gives it. A column entry that no source row gave (`source` null) belongs to a result
 * without rows.
 *
 * The first placeholder that cannot be bound stops the resolution with a [NamedSource] telling why.
 * When an ancestor has no result, that is [LeafNode]: the loader of [ReferenceResolver] records an
 * unloaded ancestor as missing, loads it and resolves again, so the answer is final only once the
 * ancestor was tried and failed.
 */
object QueryResolver {
    /**
     * Captures the name between double braces, trimmed of spaces; braces inside are not allowed.
     * Example: "{{ id }}" gives "id".
     */
    private val PLACEHOLDER = Regex("\\{\\{\\s*([^{}]*?)\\s*}}")

    fun resolve(source: DataSource, text: String, loader: ColumnLoader, context: ResolveContext): QueryOutcome {
        // A builder line runs its builder's SQL; any other % line is refused.
        val sql = when (SqlLineParser.parse(text)) {
            BindingTarget.SQL -> text
            // A builder source whose builder gives no SQL is refused like an unknown line.
            BindingTarget.BUILDER -> source.builderQuery()?.sql() ?: return TextItem
            BindingTarget.UNKNOWN -> return TextItem
        }
        val space = source.containerSpace
        // The order is the precedence: the context's variables shadow the dashboard's, which
        // shadow the root pane's.
        val variables = context.variables + space.variables + space.root.variables
        val parameters = mutableListOf<Any?>()
        val rows = LinkedHashMap<String, Any?>()
        val out = StringBuilder()
        var last = 0
        for (match in PLACEHOLDER.findAll(sql)) {
            val name = match.groupValues[1]
            val bound = bind(source, name, variables, loader, context)
            // The first placeholder without a value ends resolution; later ones are not looked at.
            if (bound is Marker) return NamedSource(name, bound)
            val value = (bound as Bound).value
            // Each occurrence gets its own `?`. Example: "a = {{x}} OR b = {{x}}" gives two
            // parameters, both holding x's value.
            out.append(sql, last, match.range.first).append('?')
            last = match.range.last + 1
            parameters += value
            // One entry per name, holding its value, in the order the names first appear.
            if (name !in rows) rows[name] = value
        }
        out.append(sql, last, sql.length)
        return RequestWithRows(PostQuerySpec(out.toString(), parameters), rows.toList())
    }

    /** A value found for a placeholder. */
    private class Bound(val value: Any?)

    /** The [Bound] value of the placeholder [name], or the [Marker] saying why it has none. */
    private fun bind(source: DataSource, name: String, variables: List<SeriesInfo>, loader: ColumnLoader, context: ResolveContext): Any {
        /**
         * A dotted name is never bound here; the marker gets the part before the first dot.
         */
        if ('.' in name) return LabelRef(name.substringBefore('.'))
        /**
         * An exact name match wins over a case-insensitive one.
         */
        val variable = variables.firstOrNull { it.name == name } ?: variables.firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (variable != null) {
            if (variable.value != null) return Bound(variable.value)
            val default = variable.defaultValue ?: return NodeRef(variable)
            // A default that does not read as the variable's kind gives a marker, not the raw
            // text.
            return parse(default, variable.kind, variable.expression)?.let(::Bound) ?: SourceRef(variable)
        }
        for (ancestor in TreeItemUtils.ancestors(source)) {
            // A row from the context wins; the loader is only asked for ancestors without one.
            val columns = context.rows[ancestor] ?: when (val result = loader.load(ancestor)) {
                is NoneResult -> return LeafNode(ancestor)
                is UnboundResult -> return UnboundSourceUnbound(ancestor, result.binding)
                is ResolvedColumns -> result.columns
            }
            // An ancestor without the column passes the lookup on to the next one out.
            val column = columns.find(name) ?: continue
            val type = column.type
            if (type != null && !type.isBindable) return UnboundTypeNotBound(type)
            // The column exists, but no row gave it: the ancestor's result has no rows.
            if (column.source == null) return ConditionRef(ancestor)
            return Bound(column.value)
        }
        /**
         * Neither a variable nor an ancestor column has this name.
         */
        return UnboundNotHeld
    }

    /** [text] read as a value of [kind], a date by the pattern [pattern] (ISO without one); null when it does not read. */
    private fun parse(text: String, kind: FieldKind?, pattern: String?): Any? = try {
        when (kind) {
            // A whole number that fits becomes a Long, anything else a BigDecimal. Example: "42"
            // gives 42L, while "4.2" and "99999999999999999999" give BigDecimals.
            FieldKind.NUMBER -> text.trim().let { it.toLongOrNull() ?: it.toBigDecimalOrNull() }
            // Only "true" or "false", in any case, reads; anything else gives null.
            FieldKind.BOOLEAN -> text.trim().lowercase().toBooleanStrictOrNull()
            // Tries a date-time first, then a date, so a pattern without time fields gives a
            // java.sql.Date.
            FieldKind.DATE -> when (val date = DateTimeFormatter.ofPattern(pattern?.takeIf { it.isNotBlank() } ?: "yyyy-MM-dd")
                .parseBest(text.trim(), LocalDateTime::from, LocalDate::from)) {
                is LocalDateTime -> java.sql.Timestamp.valueOf(date)
                else -> java.sql.Date.valueOf(date as LocalDate)
            }
            else -> text
        }
    } catch (e: RuntimeException) {
        // A pattern that is not one, or a text it does not read.
        null
    }
}
