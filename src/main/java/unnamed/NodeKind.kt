package unnamed

/** The run status shown for a source: none, runnable, running, or unable to run. */
enum class NodeKind { NONE, RUN, RUNNING, CANNOT_RUN }
