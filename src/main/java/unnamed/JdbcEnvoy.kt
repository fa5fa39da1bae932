/*
 * Runs SQL on one JDBC connection and streams the result into a Payload. It binds parameters, caps
 * the row count, then copies column metadata and rows until the payload refuses a row. A statement
 * that returns no result set ends the call early. The statement in progress is kept in a volatile
 * field so that cancel can reach it. fail rolls back uncommitted work and closes the connection,
 * while close only closes it.
 */
package unnamed

import com.wisecoders.dbschema.schema.ValueType
import java.sql.Connection
import java.sql.Statement

/** A session over one JDBC connection. */
class JdbcEnvoy(val connection: Connection) : Envoy {
    @Volatile
    private var running: Statement? = null

    override fun execute(sql: String, payload: Payload, parameters: List<Any?>) {
        connection.prepareStatement(sql).use { statement ->
            running = statement
            parameters.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            // One row past the limit is fetched so that addRow can mark the payload as capped. For
            // example, a limit of 100 reads at most 101 rows, and the 101st is refused.
            if (payload.rowLimit > 0) statement.maxRows = payload.rowLimit + 1
            if (!statement.execute()) return
            statement.resultSet.use { rs ->
                val meta = rs.metaData
                val count = meta.columnCount
                payload.setColumns(
                    (1..count).map { meta.getColumnLabel(it) },
                    (1..count).map { ValueType(meta.getColumnTypeName(it), meta.getColumnType(it)) },
                )
                while (rs.next()) {
                    if (!payload.addRow((1..count).map { rs.getObject(it) })) break
                }
            }
        }
    }

    override fun dbmsName(): String = connection.metaData.databaseProductName

    override fun cancel() {
        running?.cancel()
    }

    override fun close() = connection.close()

    override fun fail(t: Throwable?) {
        if (!connection.isClosed) {
            if (!connection.autoCommit) connection.rollback()
            connection.close()
        }
    }
}
