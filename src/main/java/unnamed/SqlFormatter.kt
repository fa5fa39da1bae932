package unnamed

/** Lays out SQL for the log: one line per main clause. */
object SqlFormatter {
    private val clause = Regex("\\s+(?=(?i:FROM|WHERE|(?:(?:INNER|LEFT|RIGHT|FULL|CROSS)\\s+(?:OUTER\\s+)?)?JOIN|GROUP BY|ORDER BY|HAVING|LIMIT|UNION)\\b)")

    /**
     * Runs of whitespace become one space, then each clause keyword starts a new line.
     */
    fun format(sql: String): String = clause.replace(sql.trim().replace(Regex("\\s+"), " "), "\n")
}
