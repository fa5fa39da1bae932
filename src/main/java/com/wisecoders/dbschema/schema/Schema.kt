package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.Folder

/**
 * A schema of a catalog; [catalog] is null where the database has none.
 */
class Schema(val catalog: String?, name: String, project: Project) : AbstractUnit(name, project) {
    /**
     * An empty catalog counts as none, so nameWithCatalog is then the bare schema name.
     */
    val tables = Folder<Table>()

    /** The catalog-qualified name, "catalog.schema". */
    val nameWithCatalog: String get() = if (catalog.isNullOrEmpty()) name else "$catalog.$name"

    /**
     * This is a copy, so tables added later are not in it.
     */
    override fun getChildren(): List<Table> = tables.toList()
}
