package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractUnit

/** A constraint of a table; [type] is its kind as the database names it (PRIMARY KEY, UNIQUE, CHECK, ...). */
class Constraint(table: Table, name: String, val type: String) : AbstractUnit(name, table)
