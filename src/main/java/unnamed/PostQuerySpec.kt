package unnamed

/** SQL whose `?` parameters take [parameters], in order. */
data class PostQuerySpec(val sql: String, val parameters: List<Any?> = emptyList())
