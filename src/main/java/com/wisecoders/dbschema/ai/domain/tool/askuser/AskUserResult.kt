package com.wisecoders.dbschema.ai.domain.tool.askuser

/** The button the user pressed and, for OK, the value of every field. */
data class AskUserResult(val pressed: PressedButton, val values: List<FieldValue> = emptyList())
