package com.wisecoders.dbschema.diagram.model

import unnamed.DiagramPoint

/** A note drawn at a position. */
class Callout(var text: String, var position: DiagramPoint) : AbstractUnit("callout")
