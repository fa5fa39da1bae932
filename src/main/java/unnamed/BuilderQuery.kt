package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Schema

/**
 * The query of a builder source: the project tables it depicts, the columns chosen from them and
 * whether it groups by those columns. Depicted tables are joined by the foreign keys between them.
 */
class BuilderQuery(val name: String) {
    val depicts: MutableList<AbstractTable> = mutableListOf()
    val columns: MutableList<Column> = mutableListOf()
    var groupBy: Boolean = false

    /** The SELECT this builds, or null while it depicts no table. */
    fun sql(): String? {
        if (depicts.isEmpty()) return null
        // Aliases follow the order of depiction: t1, t2 and so on.
        val alias = depicts.withIndex().associate { (i, table) -> table to "t${i + 1}" }
        // Columns of tables that are not depicted are left out; each kept one reads like t1."id".
        val chosen = columns.filter { it.table in alias }.map { "${alias[it.table]}.${quote(it.name)}" }
        val from = StringBuilder(tableName(depicts[0])).append(' ').append(alias[depicts[0]])
        for (table in depicts.drop(1)) {
            // Each table joins on keys with the tables before it; with A, B, C depicted, C joins
            // on its keys with both A and B.
            val joins = depicts.takeWhile { it !== table }.flatMap { joinConditions(table, it, alias) }
            // A table with no key to an earlier one is cross joined, giving every pairing of rows.
            from.append(if (joins.isEmpty()) " CROSS JOIN " else " JOIN ").append(tableName(table)).append(' ').append(alias[table])
            if (joins.isNotEmpty()) from.append(" ON ").append(joins.joinToString(" AND "))
        }
        return when {
            // With no chosen column every column is selected and groupBy has no effect.
            chosen.isEmpty() -> "SELECT * FROM $from"
            // Groups by the chosen columns and counts the rows of each group in a column named
            // "count".
            groupBy -> "SELECT ${chosen.joinToString()}, COUNT(*) AS ${quote("count")} FROM $from GROUP BY ${chosen.joinToString()}"
            else -> "SELECT ${chosen.joinToString()} FROM $from"
        }
    }

    /** The column equalities of the foreign keys between [a] and [b], either way. */
    private fun joinConditions(a: AbstractTable, b: AbstractTable, alias: Map<AbstractTable, String>): List<String> =
        (a.foreignKeys.filter { it.target === b }.map { Triple(a, b, it) } +
            b.foreignKeys.filter { it.target === a }.map { Triple(b, a, it) })
            .flatMap { (from, to, fk) ->
                fk.columns.zip(fk.targetColumns).map { (c, t) ->
                    "${alias[from]}.${quote(c.name)} = ${alias[to]}.${quote(t.name)}"
                }
            }

    private fun tableName(table: AbstractTable): String {
        // Qualified by its schema only when its parent is a Schema.
        val schema = table.parent as? Schema
        return if (schema == null) quote(table.name) else "${quote(schema.name)}.${quote(table.name)}"
    }

    /**
     * Inner quotes are doubled: a"b becomes "a""b".
     */
    private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
}
