package unnamed

/** A failed look-up, carrying the message that tells the assistant what exists instead. */
class LookupException(message: String) : RuntimeException(message)
