package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit

/**
 * A dashboard: its root pane, its data sources and its variables. [mutatedAt] changes with every
 * change of its nodes.
 */
class ContainerSpace(name: String) : AbstractUnit(name) {

    /**
     * Only touch changes it, by one each time, so any change gives a new value.
     */
    var mutatedAt: Long = 0
        private set

    /**
     * The root pane is named "main".
     */
    val root: DashboardPane = DashboardPane(this, "main")

    /** The top-level sources; child sources hang under their parents. */
    val sources: MutableList<DataSource> = mutableListOf()

    /** The variables of the dashboard, in scope for every node. */
    val variables: MutableList<SeriesInfo> = mutableListOf()

    /** Every source, each followed by its descendants. */
    val allSources: List<DataSource> get() = sources.flatMap { listOf(it) + TreeItemUtils.descendants(it) }

    /** Every node of the dashboard, the root pane first. */
    val nodes: Collection<ChartModel>
        get() = generateSequence(listOf<ChartModel>(root)) { level ->
            level.filterIsInstance<ContainerItem>().flatMap { it.children }.takeIf { it.isNotEmpty() }
        }.flatten().toList()

    /** Records a change of the dashboard. */
    fun touch() {
        mutatedAt++
    }

    /** True if a node of the dashboard has this name, in any case. */
    fun hasChild(name: String): Boolean = nodes.any { it.name.equals(name, ignoreCase = true) }

    /** [base] itself if no source has that name, else [base] with the first free number. */
    fun uniqueName(base: String): String {
        // Names compare without case: with "sales" and "Sales_1" taken, base "sales" gives
        // "sales_2".
        val taken = allSources.map { it.name.lowercase() }.toSet()
        return generateSequence(0) { it + 1 }.map { if (it == 0) base else "${base}_$it" }
            .first { it.lowercase() !in taken }
    }

    fun rename(newName: String) {
        // Renaming to the same name marks nothing.
        if (newName != name) {
            setName(newName)
            touch()
        }
    }

    /**
     * Only the root pane; deeper nodes hang under it.
     */
    override fun getChildren(): List<ChartModel> = listOf(root)

    override fun getSymbolicName(): String = "Dashboard"
}
