package unnamed

import com.wisecoders.dbschema.schema.ValueType

/** Ein benannter Wert mit seinem Typ, falls bekannt. */
class NamedValueType(val name : String, val type : ValueType?)
