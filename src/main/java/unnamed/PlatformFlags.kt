package unnamed

/** What the window chrome does differently by operating system. */
object PlatformFlags {
    /**
     * Lowercased so the prefix checks ignore case; with no os.name property, neither check
     * matches.
     */
    private val os = System.getProperty("os.name", "").lowercase()

    /**
     * Whether the stage's own maximized state is used. Only on Windows; elsewhere (and under a
     * display with no window manager) the title bar maximizes by filling the screen itself.
     */
    fun isNativeMaximizePlatform(): Boolean = os.startsWith("windows")

    /** On macOS the window buttons sit on the left and maximize means full screen. */
    fun isFullScreenPlatform(): Boolean = os.startsWith("mac")
}
