package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Schema

/** The units the schema tree leaves out: the database's own system schemas. */
object TreeUnitFilter {
    private val systemSchemas = setOf("information_schema", "pg_catalog", "pg_toast")

    /**
     * The name is compared in lower case, so PG_CATALOG is hidden as well.
     */
    fun isHidden(unit: TreeUnit): Boolean = unit is Schema && unit.name.lowercase() in systemSchemas
}
