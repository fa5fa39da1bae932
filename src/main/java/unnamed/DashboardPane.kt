package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit

/**
 * Ein Container (Pane) eines Dashboards.
 *
 * [layout] sagt, wie der Inhalt des Containers angeordnet wird.
 */
class DashboardPane(parent: TreeUnit, name: String) : ContainerItem(parent, name) {

    override fun getSymbolicName(): String = "Pane"

    /**
     * Each change goes through PropertyChanger, and the field takes whatever value it returns.
     */
    var layout : PaneLayout = PaneLayout.GRID
        set(value) { field = PropertyChanger.change(this, field, value) }

    override fun getIcon(): DashboardIcon = IconProvider.icon()

    companion object
}
