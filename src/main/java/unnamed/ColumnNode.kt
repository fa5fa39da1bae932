package unnamed

/**
 * A table: its grid is drawn once per row of its data source, up to [maxCopies] rows.
 */
class ColumnNode(container: ContainerItem, name: String) : ContainerItem(container, name) {

    /**
     * New tables draw at most 10 copies.
     */
    var maxCopies: Int = 10
        set(value) { field = PropertyChanger.change(this, field, value) }

    /**
     * The cap on the rows a layout loads for this table.
     */
    fun copyLimit(): Int = maxCopies

    override fun getSymbolicName(): String = "Table"

    override fun getIcon(): DashboardIcon = IconProvider.tableIcon()
}
