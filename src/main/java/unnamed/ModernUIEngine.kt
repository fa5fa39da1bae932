package unnamed

/** The user's preferences for the window chrome. */
object ModernUIEngine {
    /**
     * One shared option for the whole program, on at start.
     */
    private val windowSizeOption = UIOption(true)

    /** Whether the window's size is shown while it is resized (on by default). */
    fun showWindowSizeOption(): UIOption = windowSizeOption
}
