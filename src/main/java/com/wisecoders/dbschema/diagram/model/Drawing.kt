package com.wisecoders.dbschema.diagram.model

import unnamed.DiagramPoint

/**
 * What a diagram draws: its depicted tables, its callouts and its shapes. [parent] is the project
 * (or schema) whose tables it depicts.
 */
open class Drawing(name: String, parent: TreeUnit? = null) : AbstractUnit(name, parent) {
    val depicts = mutableListOf<Depict>()
    val callouts = mutableListOf<Callout>()
    val shapes = mutableListOf<Shape>()
}

/** A table drawn at a position. */
class Depict(val table: AbstractTable, var position: DiagramPoint) : AbstractUnit(table.name)

/** A note drawn at a position. */
class Callout(var text: String, var position: DiagramPoint) : AbstractUnit("callout")

/** A shape drawn in a frame. */
class Shape(name: String, val frame: Frame) : AbstractUnit(name)

/** The place and size of a shape. */
class Frame(var position: DiagramPoint, var width: Double, var height: Double)
