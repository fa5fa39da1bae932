package unnamed

/** The kind of a variable's value. */
enum class FieldKind { TEXT, MULTILINE, NUMBER, DATE, BOOLEAN, LIST, COLUMN }
