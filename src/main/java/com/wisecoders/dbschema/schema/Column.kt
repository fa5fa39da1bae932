package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.diagram.model.AbstractUnit

/** A column of a table, with its type when known. */
class Column(table: AbstractTable, name: String, val type: ValueType?) : AbstractUnit(name, table) {
    /**
     * The constructor takes the table as the parent, so this cast always holds.
     */
    val table: AbstractTable get() = parent as AbstractTable
}
