package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList

/**
 * A node that holds other nodes in a grid of its own, and may declare variables for them.
 */
open class ContainerItem(parent: TreeUnit, name: String) : ChartModel(parent, name) {

    /**
     * Observable so that every change to the children marks the dashboard changed.
     */
    private val childNodes: ObservableList<ChartModel> = FXCollections.observableArrayList()

    /** The variables this container declares for the nodes inside it. */
    val variables: MutableList<SeriesInfo> = mutableListOf()

    /** The container's grid and the blocks placed in it, kept by [BlockLocator]. */
    var blockTable: BlockTable? = null

    init {
        // Any add, removal or replacement of a child marks the dashboard changed once per change.
        childNodes.addListener(ListChangeListener { dashboard.touch() })
    }

    override fun getChildren(): MutableList<ChartModel> = childNodes

    /**
     * The same list as getChildren, typed read-only.
     */
    val items: List<ChartModel> get() = childNodes

    /** Drops the children marked for deletion. */
    override fun refresh() {
        // Removing children goes through the list, so it also marks the dashboard changed.
        childNodes.removeIf { it.isMarkedForDeletion }
    }
}
