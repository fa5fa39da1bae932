package unnamed

/**
 * For example, "unnamed.Foo$Companion" logs as "unnamed.Foo".
 */
object LoggerNames {
    /** The logger name of [type]; a companion object logs under its outer class. */
    fun nameOf(type: Class<*>): String = type.name.removeSuffix("\$Companion")
}
