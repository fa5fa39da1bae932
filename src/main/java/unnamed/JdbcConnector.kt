package unnamed

import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.ValueType
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement
import java.util.Properties

/** Opens JDBC sessions on the database at [url]. */
class JdbcConnector(private val url: String, private val user: String?, private val password: String?) : Connector {

    override fun startEnvoy(title: String): JdbcEnvoy {
        val properties = Properties()
        user?.let { properties["user"] = it }
        password?.let { properties["password"] = it }
        properties["ApplicationName"] = title
        return JdbcEnvoy(DriverManager.getConnection(url, properties))
    }
}

/** A session over one JDBC connection. */
class JdbcEnvoy(val connection: Connection) : Envoy {
    @Volatile
    private var running: Statement? = null

    override fun execute(sql: String, payload: Payload, parameters: List<Any?>) {
        connection.prepareStatement(sql).use { statement ->
            running = statement
            parameters.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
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
