package unnamed

/**
 * Writes a loaded result as text: the column names, then the rows, with the columns in the order the
 * grid shows them. A null value is an empty field, JSON's null, or an XML column marked null.
 */
object ResultExporter {

    /**
     * Writes the result [grid] shows. Its rows are read from the grid, not from [model]: the next run
     * clears and refills the model while the grid still shows this result.
     */
    @Suppress("UNUSED_PARAMETER")
    fun export(grid: ResultGridBase, model: Payload, format: ExportFormat): String {
        // Only visible columns are written, in the order the grid shows them, so a hidden column
        // is left out.
        val columns = grid.visibleLeafColumns
        val names = columns.map { it.text }
        // userData holds the model index each column was made with, so a moved column still reads
        // its own value.
        val rows = grid.items.map { row -> columns.map { row[it.userData as Int] } }
        return when (format) {
            ExportFormat.CSVComma -> separated(names, rows, ',')
            ExportFormat.CSVTab -> separated(names, rows, '\t')
            ExportFormat.CSVPipe -> separated(names, rows, '|')
            ExportFormat.JSON -> json(names, rows)
            ExportFormat.MD -> markdown(names, rows)
            ExportFormat.XML -> xml(names, rows)
        }
    }

    /** One line per row; a field holding the separator, a quote or a line break is quoted. */
    private fun separated(names: List<String>, rows: List<List<Any?>>, separator: Char): String =
        (listOf(names) + rows).joinToString("\n") { row ->
            row.joinToString(separator.toString()) { value ->
                val text = value?.toString() ?: ""
                // Quotes inside a quoted field are doubled. Example: a"b is written as "a""b".
                if (text.any { it == separator || it == '"' || it == '\n' || it == '\r' }) "\"" + text.replace("\"", "\"\"") + "\"" else text
            }
        }

    /** An array of objects, one a row, keyed by column name. */
    private fun json(names: List<String>, rows: List<List<Any?>>): String =
        rows.joinToString(",\n", "[\n", if (rows.isEmpty()) "]" else "\n]") { row ->
            names.zip(row).joinToString(", ", "  {", "}") { (name, value) -> jsonString(name) + ": " + jsonValue(value) }
        }

    private fun jsonValue(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> value.toString()
        // NaN and the infinities are no JSON numbers, so they are written as strings.
        is Number -> value.toString().let { if (it.toDoubleOrNull()?.isFinite() == true) it else jsonString(it) }
        else -> jsonString(value.toString())
    }

    private fun jsonString(text: String): String = buildString {
        append('"')
        for (c in text) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** A table whose cells escape pipes and turn line breaks into `<br>`. */
    private fun markdown(names: List<String>, rows: List<List<Any?>>): String =
        (listOf(names, names.map { "---" }) + rows).joinToString("\n") { row ->
            row.joinToString(" | ", "| ", " |") { value ->
                (value?.toString() ?: "").replace("|", "\\|").replace(Regex("\r\n|\r|\n"), "<br>")
            }
        }

    /** `rows` holding a `row` per row, holding a `column` per value, named by its column. */
    private fun xml(names: List<String>, rows: List<List<Any?>>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rows>\n")
        for (row in rows) {
            append("  <row>\n")
            for ((name, value) in names.zip(row)) {
                append("    <column name=\"").append(xmlText(name)).append('"')
                // A null value is an empty element marked null, which keeps it apart from an empty
                // string.
                if (value == null) append(" null=\"true\"/>\n") else append('>').append(xmlText(value.toString())).append("</column>\n")
            }
            append("  </row>\n")
        }
        append("</rows>\n")
    }

    /**
     * & is replaced first, so the entities added after it are not escaped again.
     */
    private fun xmlText(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
