package unnamed

/** Where a schema-level operation goes: a schema of the model or one still to be created. */
interface SchemaTarget
