package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.Folder
import com.wisecoders.dbschema.diagram.model.TreeUnit
import unnamed.DashboardIcon
import unnamed.IconProvider

/**
 * The model of one database: its catalogs and their schemas. [dbId] names the kind of database.
 */
class Project(val dbId: String) : TreeUnit {
    /**
     * catalogNames is derived from these schemas. Null catalogs add nothing, so catalogs [db, db,
     * null] give [db].
     */
    val schemas = Folder<Schema>()

    /** The catalogs that hold the schemas, each once, in the order first seen. */
    val catalogNames: List<String> get() = schemas.mapNotNull { it.catalog }.distinct()

    /**
     * This is a copy of the folder at call time.
     */
    override fun getChildren(): List<Schema> = schemas.toList()

    /**
     * The project is the root of the tree.
     */
    override fun getParent(): TreeUnit? = null

    override fun getSymbolicName(): String = "Project"

    override fun getIcon(): DashboardIcon = IconProvider.icon()

    override fun toString(): String = dbId
}
