package com.wisecoders.dbschema.dbms

/**
 * What the program knows of a kind of database, found by the product name its driver reports.
 */
class Dbms private constructor(val name: String, private val recordsPerPage: Int, val executedSelectsSql: String?) {

    /** The most rows read from one query. */
    fun getSqlRecordsPerPage(): Int = recordsPerPage

    companion object {
        /**
         * Every Dbms gets this row cap; the name never changes it.
         */
        private const val DEFAULT_RECORDS = 5000

        /**
         * The SQL that lists the statements the database has run, in its first column, where the
         * database keeps such a list; `${catalog}` stands for a catalog name.
         */
        private val executedSelects = mapOf(
            "postgresql" to "SELECT query FROM pg_stat_statements WHERE dbid = " +
                "(SELECT oid FROM pg_database WHERE datname = current_database())",
            "h2" to "SELECT SQL_STATEMENT FROM INFORMATION_SCHEMA.QUERY_STATISTICS",
        )

        /**
         * The lookup ignores case, so "PostgreSQL" finds the postgresql query. An unlisted name
         * gives a null executedSelectsSql.
         */
        @JvmStatic
        fun of(name: String): Dbms = Dbms(name, DEFAULT_RECORDS, executedSelects[name.lowercase()])
    }
}
