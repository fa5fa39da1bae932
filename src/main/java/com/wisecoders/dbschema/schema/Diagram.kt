package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.Drawing

/** A diagram of the project is the drawing that holds its elements. */
typealias Diagram = Drawing
