package unnamed

/** How a source relates to the node being edited: its own source, a source of a container around it, usable, or not. */
enum class QueryDefinition { IN_USE, IN_SCOPE, AVAILABLE, UNAVAILABLE }
