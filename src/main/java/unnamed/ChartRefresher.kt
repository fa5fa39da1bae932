package unnamed

/** Makes the canvas draw a node again, with the nodes inside it, after the node lost its source. */
object ChartRefresher {
    /**
     * Marks the dashboard changed: after the dialog the canvas sees the new stamp and rebuilds,
     * so the node and every node below it read their data again.
     */
    fun refresh(node: ChartModel) {
        // Only the dashboard's change stamp moves; the node itself is left as it is.
        node.dashboard.touch()
    }
}
