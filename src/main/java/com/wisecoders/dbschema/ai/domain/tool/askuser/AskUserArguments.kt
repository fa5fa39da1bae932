package com.wisecoders.dbschema.ai.domain.tool.askuser

/** What the assistant asks the user: a message and a form of fields. */
class AskUserArguments(val title: String?, val message: String, val fields: List<AskUserField>)
