package com.wisecoders.dbschema.diagram.model

/**
 * What a diagram draws: its depicted tables, its callouts and its shapes. [parent] is the project
 * (or schema) whose tables it depicts.
 */
open class Drawing(name: String, parent: TreeUnit? = null) : AbstractUnit(name, parent) {
    /**
     * Each list keeps its elements in the order they were added.
     */
    val depicts = mutableListOf<Depict>()
    val callouts = mutableListOf<Callout>()
    val shapes = mutableListOf<Shape>()
}
