package unnamed

/** A source's result: nothing yet or failed, unbound, or its columns with the values of its first row. */
sealed interface LoadResult
