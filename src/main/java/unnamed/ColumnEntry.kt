package unnamed

import com.wisecoders.dbschema.schema.ValueType

/** A named value, with the source it came from and its type where known. */
class ColumnEntry(val name: String, val value: Any?, val source: DataSource?, val type: ValueType? = null)
