package unnamed

/** The column has a type that no parameter takes. */
class UnboundTypeNotBound(val type: com.wisecoders.dbschema.schema.ValueType) : Marker
