package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.TreeUnit

/**
 * A node of a dashboard: a pane, a table or a chart, placed in the grid of the container that
 * holds it. Its name is its id within the dashboard.
 */
abstract class ChartModel(parent: TreeUnit, name: String) : AbstractUnit(name, parent) {

    /**
     * The id is the name, so renaming a node changes its id.
     */
    val id: String get() = name

    /**
     * Place in the container's grid, counted from 0; a block covers rowSpan rows and columnSpan
     * columns from here.
     */
    var row = 0
    var column = 0
    var rowSpan = 1
    var columnSpan = 1

    var title: String? = null
        set(value) { field = PropertyChanger.change(this, field, value) }

    var dataSource: DataSource? = null
        set(value) { field = PropertyChanger.change(this, field, value) }

    /** The dashboard that holds this node. */
    val dashboard: ContainerSpace
        get() = generateSequence(parent) { it.parent }.filterIsInstance<ContainerSpace>().first()
}
