package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.diagram.model.AbstractUnit

/** An index of a table; its children are the columns it covers, in index order. */
class Index(table: AbstractTable, name: String, val unique: Boolean) : AbstractUnit(name, table) {
    val columns = mutableListOf<Column>()

    /**
     * This is the live list, so columns added later show as children too.
     */
    override fun getChildren(): List<Column> = columns
}
