/*
 * Adds a folder of constraints to a table-like unit, and gets its schema from the parent given at
 * construction.
 */
package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.Folder

/** A table of a schema. */
class Table(schema: Schema, name: String) : AbstractTable(name, schema) {
    val constraints = Folder<Constraint>()

    val schema: Schema get() = parent as Schema

    /**
     * Constraints follow the columns, indexes and foreign keys.
     */
    override fun getChildren(): List<AbstractUnit> = super.getChildren() + constraints
}
