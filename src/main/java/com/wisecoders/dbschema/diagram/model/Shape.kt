package com.wisecoders.dbschema.diagram.model

/** A shape drawn in a frame. */
class Shape(name: String, val frame: Frame) : AbstractUnit(name)
