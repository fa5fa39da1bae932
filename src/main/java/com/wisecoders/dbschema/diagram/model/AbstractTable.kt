/*
 * Gives a table-like unit three folders, and reports their contents together as its children.
 */
package com.wisecoders.dbschema.diagram.model

import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.ForeignKey
import com.wisecoders.dbschema.schema.Index

/**
 * A table-like unit: its columns, indexes and foreign keys.
 */
abstract class AbstractTable(name: String, parent: TreeUnit) : AbstractUnit(name, parent) {
    val columns = Folder<Column>()
    val indexes = Folder<Index>()
    val foreignKeys = Folder<ForeignKey>()

    /**
     * Children list the columns, then the indexes, then the foreign keys, each in the order added.
     */
    override fun getChildren(): List<AbstractUnit> = columns + indexes + foreignKeys
}
