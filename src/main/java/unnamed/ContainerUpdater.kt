package unnamed

/** Writes the container dialog's choices into a pane, a table or the dashboard's root pane. */
object ContainerUpdater {
    /** A null [title] or [maxCopies] leaves it unchanged; [source] is always set, null removes it. */
    fun update(container: ContainerItem, title: String?, source: DataSource?, maxCopies: Int?) {
        // An empty title becomes null.
        if (title != null) container.title = title.ifEmpty { null }
        container.dataSource = source
        // Ignored for a container that is not a table.
        if (maxCopies != null) (container as? ColumnNode)?.maxCopies = maxCopies
    }
}
