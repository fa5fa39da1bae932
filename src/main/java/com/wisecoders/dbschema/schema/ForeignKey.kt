package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.diagram.model.AbstractUnit

/** A foreign key from columns of its table to columns of [target]. */
class ForeignKey(table: AbstractTable, name: String, val target: AbstractTable) : AbstractUnit(name, table) {
    /**
     * Both lists start empty and are filled after the key is built.
     */
    val columns = mutableListOf<Column>()
    val targetColumns = mutableListOf<Column>()
}
