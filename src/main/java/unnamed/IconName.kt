package unnamed

/** The names read out for the window buttons. */
object IconName {
    /**
     * Fixed English words, not looked up in LocalizedStrings.
     */
    fun minimize() = "Minimize"
    fun maximize() = "Maximize"
    fun close() = "Close"
}
