package unnamed

/** Forwards a table copy to [DashboardCanvas.forgetCopy]. */
class ForgetCopyRef(private val owner: DashboardCanvas) : (BiTableCopy) -> Unit {
    /**
     * A named class instead of a lambda, so the tile holds only the canvas.
     */
    override fun invoke(copy: BiTableCopy) {
        owner.forgetCopy(copy)
    }
}
