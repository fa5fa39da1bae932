package unnamed

/** Records a change of a node's property with its dashboard. */
object PropertyChanger {
    /** Returns the value to store; a value that differs from the old one marks the dashboard changed. */
    fun <T> change(owner: ChartModel, old: T, new: T): T {
        // Compared with equals, so an equal new instance does not mark the dashboard changed.
        if (old != new) owner.dashboard.touch()
        return new
    }
}
