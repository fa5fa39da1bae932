package unnamed

/** The outcome of running a statement. */
sealed interface ResolveOutcome
