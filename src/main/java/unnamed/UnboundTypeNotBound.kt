package unnamed

import com.wisecoders.dbschema.schema.ValueType

/** The column has a type that no parameter takes. */
class UnboundTypeNotBound(val type: ValueType) : Marker
