package com.wisecoders.dbschema.diagram.model

import unnamed.DiagramPoint

/** A table drawn at a position. */
class Depict(val table: AbstractTable, var position: DiagramPoint) : AbstractUnit(table.name)
