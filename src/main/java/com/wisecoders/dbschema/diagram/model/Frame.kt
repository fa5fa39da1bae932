package com.wisecoders.dbschema.diagram.model

import unnamed.DiagramPoint

/** The place and size of a shape. */
class Frame(var position: DiagramPoint, var width: Double, var height: Double)
