package unnamed

/** Called once a frame by [ModelBinder]. */
fun interface TickListener {
    /**
     * Called every frame, so any work here runs that often.
     */
    fun tick(now: Long)
}
