/*
 * Wraps an already existing schema as a schema target, printed as Existing(schema=...).
 */
package unnamed

import com.wisecoders.dbschema.schema.Schema

data class ExistingSchema(val schema: Schema) : SchemaTarget {


    override fun toString(): String {
        return "Existing(schema=" + schema + ")"
    }
}
