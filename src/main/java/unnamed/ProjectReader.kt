/*
 * Builds a Project from JDBC metadata in two passes. read first lists the schemas, then fills each
 * schema's tables, columns, indexes and constraints, and reads foreign keys only once every schema
 * is filled, because a key's target table may sit in another schema. Constraints come from an
 * information_schema query, not from metadata, and a failing query leaves the table without
 * constraints.
 */
package unnamed

import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Constraint
import com.wisecoders.dbschema.schema.ForeignKey
import com.wisecoders.dbschema.schema.Index
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.Table
import com.wisecoders.dbschema.schema.ValueType
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Reads the model of a database from its JDBC metadata: catalogs, schemas, tables with their
 * comments, columns, indexes, foreign keys and constraints.
 */
object ProjectReader {

    fun read(connection: Connection): Project {
        val meta = connection.metaData
        val project = Project(meta.databaseProductName)
        meta.schemas.use { rs ->
            while (rs.next()) {
                // A schema row with no catalog takes the connection's current catalog.
                val catalog = rs.getString("TABLE_CATALOG") ?: connection.catalog
                project.schemas.add(Schema(catalog, rs.getString("TABLE_SCHEM"), project))
            }
        }
        for (schema in project.schemas) readTables(connection, schema)
        for (schema in project.schemas) for (table in schema.tables) readForeignKeys(connection, project, table)
        return project
    }

    private fun readTables(connection: Connection, schema: Schema) {
        val meta = connection.metaData
        // Only rows of type TABLE, VIEW or BASE TABLE are read.
        meta.getTables(schema.catalog, schema.name, "%", arrayOf("TABLE", "VIEW", "BASE TABLE")).use { rs ->
            while (rs.next()) {
                schema.tables.add(Table(schema, rs.getString("TABLE_NAME"))).comment = rs.getString("REMARKS")
            }
        }
        meta.getColumns(schema.catalog, schema.name, "%", "%").use { rs ->
            while (rs.next()) {
                // Column rows of a table not listed above are skipped.
                val table = schema.tables.firstOrNull { it.name == rs.getString("TABLE_NAME") } ?: continue
                val type = ValueType(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"))
                table.columns.add(Column(table, rs.getString("COLUMN_NAME"), type)).comment = rs.getString("REMARKS")
            }
        }
        for (table in schema.tables) {
            meta.getIndexInfo(schema.catalog, schema.name, table.name, false, true).use { rs ->
                while (rs.next()) {
                    // JDBC gives a statistics row with no index name, so that row is skipped.
                    val name = rs.getString("INDEX_NAME") ?: continue
                    // Each row is one column of an index, so rows with the same name extend one
                    // Index, whose uniqueness comes from the row that created it.
                    val index = table.indexes.firstOrNull { it.name == name }
                        ?: table.indexes.add(Index(table, name, !rs.getBoolean("NON_UNIQUE")))
                    rs.getString("COLUMN_NAME")?.let { table.columns.getByName(it) }?.let { index.columns += it }
                }
            }
            readConstraints(connection, schema, table)
        }
    }

    private fun readForeignKeys(connection: Connection, project: Project, table: Table) {
        connection.metaData.getImportedKeys(table.schema.catalog, table.schema.name, table.name).use { rs ->
            var current: ForeignKey? = null
            while (rs.next()) {
                // A row whose referenced table is not in the model is dropped, so the key is not
                // kept.
                val target = findTable(project, rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")) ?: continue
                val name = rs.getString("FK_NAME") ?: "fk_${table.name}_${target.name}"
                // A new key starts at KEY_SEQ 1 or when the name changes. For example, rows
                // (fk_a,1), (fk_a,2), (fk_b,1) give two keys, the first with two column pairs. An
                // unnamed key is named after its two tables.
                if (rs.getShort("KEY_SEQ").toInt() == 1 || current == null || current.name != name) {
                    current = table.foreignKeys.add(ForeignKey(table, name, target))
                }
                table.columns.getByName(rs.getString("FKCOLUMN_NAME"))?.let { current.columns += it }
                target.columns.getByName(rs.getString("PKCOLUMN_NAME"))?.let { current.targetColumns += it }
            }
        }
    }

    private fun readConstraints(connection: Connection, schema: Schema, table: Table) {
        val sql = "SELECT constraint_name, constraint_type FROM information_schema.table_constraints " +
            "WHERE table_schema = ? AND table_name = ?"
        // After a failed query the transaction is rolled back, so the next statements on this
        // connection are not blocked by it.
        try {
            connection.prepareStatement(sql).use { statement ->
                statement.setString(1, schema.name)
                statement.setString(2, table.name)
                statement.executeQuery().use { rs: ResultSet ->
                    while (rs.next()) table.constraints.add(Constraint(table, rs.getString(1), rs.getString(2)))
                }
            }
        } catch (e: SQLException) {
            // A database without information_schema.table_constraints has no constraints to list.
            if (!connection.autoCommit) connection.rollback()
        }
    }

    /**
     * A null schema name matches every schema, and the first schema in read order holding the
     * table wins.
     */
    private fun findTable(project: Project, schema: String?, table: String): Table? =
        project.schemas.filter { schema == null || it.name == schema }
            .firstNotNullOfOrNull { s -> s.tables.firstOrNull { it.name == table } }
}
