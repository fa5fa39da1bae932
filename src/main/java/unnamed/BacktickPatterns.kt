package unnamed

object BacktickPatterns {
    /**
     * This is compiled once, and every caller gets this same Regex.
     */
    private val backticks = Regex("`+")

    /** Matches each run of backticks. */
    fun pattern(): Regex = backticks
}
