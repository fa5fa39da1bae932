package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.VirtualForeignKeySuggestion
import com.wisecoders.dbschema.schema.VirtualForeignKeySuggestion.Status

/**
 * Reads one SQL statement and suggests the foreign keys its joins imply: the tables named after
 * FROM, JOIN or UPDATE (qualified or not, aliased or not) are resolved in [project], and each
 * equality between columns of two different tables (in ON or WHERE) becomes a suggestion.
 * Text it cannot read gives no suggestion.
 */
class VirtualForeignKeyParser(private val project: Project) {

    private class Token(val text: String, val quoted: Boolean) {
        /**
         * A quoted token is a name whatever its text. An unquoted one must start with a letter or
         * underscore, so string literals, which keep their quotes, never are.
         */
        val isName get() = quoted || text.first().isLetter() || text.first() == '_'
        /**
         * A quoted token never matches a keyword, so a quoted "FROM" stays a name.
         */
        fun isWord(vararg words: String) = !quoted && words.any { it.equals(text, ignoreCase = true) }
    }

    /**
     * Text without readable tables or equalities gives an empty list.
     */
    fun parse(ddl: String): List<VirtualForeignKeySuggestion> {
        val tokens = tokenize(ddl)
        val aliases = readTables(tokens)
        val result = mutableListOf<VirtualForeignKeySuggestion>()
        for (i in tokens.indices) {
            // A quoted "=" is a name, not the operator.
            if (tokens[i].text != "=" || tokens[i].quoted) continue
            val left = nameBefore(tokens, i) ?: continue
            val right = nameAfter(tokens, i) ?: continue
            val a = resolveColumn(left, aliases) ?: continue
            val b = resolveColumn(right, aliases) ?: continue
            // An equality within one table, such as a self-join on two aliases, gives no
            // suggestion.
            if (a.table !== b.table) result += suggest(a, b)
        }
        // One statement may repeat a join condition; each relation is suggested once.
        return result.distinctBy { listOf(it.table, it.columns, it.target, it.targetColumns) }
    }

    private fun tokenize(sql: String): List<Token> = TOKEN.findAll(sql).mapNotNull { match ->
        val text = match.value
        when {
            // Comments are dropped, so they never come between a name and its alias.
            text.startsWith("--") || text.startsWith("/*") -> null
            // Strips the delimiters and turns "" into ". Text marked as quoted is never read as a
            // keyword.
            text.length > 1 && text.first() in "\"`[" -> Token(text.substring(1, text.length - 1).replace("\"\"", "\""), true)
            else -> Token(text, false)
        }
    }.toList()

    /** The tables of the statement by alias and by name, lower case. */
    private fun readTables(tokens: List<Token>): Map<String, AbstractTable> {
        val aliases = mutableMapOf<String, AbstractTable>()
        var i = 0
        while (i < tokens.size) {
            // i moves past the keyword before the table list is read.
            if (!tokens[i++].isWord("FROM", "JOIN", "UPDATE")) continue
            while (true) {
                val parts = chain(tokens, i)
                if (parts.isEmpty()) break
                // The chain's parts plus the dots between them: 3 parts cover 5 tokens.
                i += parts.size * 2 - 1
                if (i < tokens.size && tokens[i].isWord("AS")) i++
                val alias = tokens.getOrNull(i)?.takeIf { it.isName && !it.isWord(*RESERVED) }?.text
                if (alias != null) i++
                resolveTable(parts)?.let { table ->
                    aliases[parts.last().lowercase()] = table
                    // The bare table name and the alias both become keys, in lower case. A later
                    // table with the same key replaces the earlier one.
                    alias?.let { aliases[it.lowercase()] = table }
                }
                // "FROM a, b" names more tables after a comma.
                if (tokens.getOrNull(i)?.text != ",") break
                // Skips the comma, so the next chain reads the next table.
                i++
            }
        }
        return aliases
    }

    /** The dotted name starting at [start]: its parts, or none. */
    private fun chain(tokens: List<Token>, start: Int): List<String> {
        val parts = mutableListOf<String>()
        var i = start
        while (i in tokens.indices && tokens[i].isName && !tokens[i].isWord(*RESERVED)) {
            parts += tokens[i].text
            // A dot continues the chain with the token after it.
            if (tokens.getOrNull(i + 1)?.text != ".") break
            i += 2
        }
        return parts
    }

    /** The column name that ends right before [index], when it is a whole operand. */
    private fun nameBefore(tokens: List<Token>, index: Int): List<String>? {
        var start = index - 1
        // Walks back over dot-and-name pairs to the first part: for s.t.c = ..., start goes from c
        // back to s.
        while (start >= 2 && tokens[start - 1].text == "." && tokens[start - 2].isName) start -= 2
        // The chain must end right before the = sign. With s.t.c at 0..4 and = at 5, 0 + 3*2 - 1 =
        // 5.
        val parts = chain(tokens, start).takeIf { start + it.size * 2 - 1 == index } ?: return null
        // A preceding operator such as + or :: makes the name part of a larger expression.
        return parts.takeIf { tokens.getOrNull(start - 1)?.text !in OPERATORS }
    }

    /** The column name that starts right after [index], when it is a whole operand. */
    private fun nameAfter(tokens: List<Token>, index: Int): List<String>? {
        val parts = chain(tokens, index + 1).takeIf { it.isNotEmpty() } ?: return null
        // A following operator or "(" (a function call) means the operand is not a bare column.
        return parts.takeIf { tokens.getOrNull(index + parts.size * 2)?.text !in OPERATORS + "(" }
    }

    /** A table by its name, qualified by its schema and catalog or not. */
    private fun resolveTable(parts: List<String>): AbstractTable? {
        // An unqualified name takes the first schema that has such a table.
        if (parts.size == 1) return project.schemas.firstNotNullOfOrNull { it.tables.getByName(parts[0]) }
        val schema = try {
            // All parts but the last name the schema: cat.sch.tbl looks up "cat.sch".
            project.findSchema(parts.dropLast(1).joinToString("."))
        } catch (e: LookupException) {
            // An unknown schema gives no table, so the parse goes on.
            return null
        }
        return schema.tables.getByName(parts.last())
    }

    /** A column by its name, qualified by an alias or a table name; unqualified, when one table has it. */
    private fun resolveColumn(parts: List<String>, aliases: Map<String, AbstractTable>): Column? {
        val qualifier = parts.dropLast(1)
        val table = when (qualifier.size) {
            // Tables appear under both name and alias, hence distinct. An unqualified column must
            // be in exactly one table of the statement; none or several gives null.
            0 -> aliases.values.distinct().singleOrNull { it.columns.getByName(parts.last()) != null }
            // A single qualifier is looked up among the statement's aliases and table names.
            1 -> aliases[qualifier[0].lowercase()]
            else -> resolveTable(qualifier)
        }
        return table?.columns?.getByName(parts.last())
    }

    /**
     * The suggestion for an equality: a foreign key the project holds, else towards the side
     * that is best backed (a unique key, then an index), else from left to right.
     */
    private fun suggest(a: Column, b: Column): VirtualForeignKeySuggestion {
        val pairs = listOf(a to b, b to a)
        // A foreign key that already exists in either direction decides the direction.
        val existing = pairs.firstOrNull { (from, to) -> hasForeignKey(from, to) }
        // maxBy keeps the first pair on a tie, so equal backing means left to right.
        val (from, to) = existing ?: pairs.maxBy { backing(it.second).weight() }
        val status = if (existing != null) Status.EXISTING else backing(to)
        return VirtualForeignKeySuggestion(from.table, listOf(from), to.table, listOf(to), status)
    }

    private fun hasForeignKey(from: Column, to: Column): Boolean = from.table.foreignKeys.any {
        // Only single-column keys match, and the target table is compared by identity.
        it.target === to.table && it.columns == listOf(from) && it.targetColumns == listOf(to)
    }

    private fun backing(column: Column): Status = when {
        // A unique single-column index counts over an index that only starts with the column.
        column.table.indexes.any { it.unique && it.columns == listOf(column) } -> Status.TO_UNIQUE_KEY
        column.table.indexes.any { it.columns.firstOrNull() === column } -> Status.TO_INDEX
        else -> Status.UNBACKED
    }

    companion object {
        /** Strings, quoted names, comments, names, numbers, two-character operators, single characters. */
        private val TOKEN = Regex(
            "'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|`[^`]*`|\\[[^\\]]*]|--[^\\n]*|/\\*.*?\\*/" +
                "|[\\p{L}_][\\p{L}\\p{N}_$#]*|\\d+(?:\\.\\d+)?|<=|>=|<>|!=|::|\\|\\||\\S",
            RegexOption.DOT_MATCHES_ALL,
        )

        /** Operators that make a column part of a larger expression rather than a whole operand. */
        private val OPERATORS = setOf("+", "-", "*", "/", "%", "||", "::")

        /**
         * Words never taken as table names or aliases, so in "FROM t WHERE", WHERE is not an
         * alias.
         */
        private val RESERVED = arrayOf(
            "SELECT", "FROM", "WHERE", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL",
            "ON", "USING", "AND", "OR", "NOT", "GROUP", "ORDER", "HAVING", "LIMIT", "OFFSET", "FETCH", "UNION",
            "EXCEPT", "INTERSECT", "WINDOW", "FOR", "SET", "VALUES", "RETURNING", "LATERAL", "AS", "WITH",
        )
    }
}
