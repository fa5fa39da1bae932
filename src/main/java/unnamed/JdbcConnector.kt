/*
 * Builds JDBC connection properties from the optional credentials and a session title, then opens
 * a connection wrapped as a JdbcEnvoy.
 */
package unnamed

import com.wisecoders.dbschema.schema.Connector
import java.sql.DriverManager
import java.util.Properties

/** Opens JDBC sessions on the database at [url]. */
class JdbcConnector(private val url: String, private val user: String?, private val password: String?) : Connector {

    override fun startEnvoy(title: String): JdbcEnvoy {
        val properties = Properties()
        // Null credentials are left out of the properties instead of being set.
        user?.let { properties["user"] = it }
        password?.let { properties["password"] = it }
        properties["ApplicationName"] = title
        return JdbcEnvoy(DriverManager.getConnection(url, properties))
    }
}
