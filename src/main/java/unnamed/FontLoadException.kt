package unnamed

/** A font that is missing or cannot be read; the message says how to mend it. */
class FontLoadException(message: String) : RuntimeException(message)
