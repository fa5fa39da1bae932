package unnamed

/** What resolving a source's text gives: a statement to run, a refused text, or an unbound placeholder. */
sealed interface QueryOutcome
