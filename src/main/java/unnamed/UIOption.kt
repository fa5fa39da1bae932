package unnamed

/** A preference that is on or off. */
class UIOption(var enabled: Boolean) {
    /**
     * The same value as [enabled], under a getter name.
     */
    fun isEnabled(): Boolean = enabled
}
