package unnamed

/**
 * The rules of the sources of a dashboard: their names, and which sources a node may use.
 *
 * A node may use a top-level source, or a child source whose parent is the source of a container
 * around the node. A table node repeats its content once per row of its source, so the {{columns}}
 * of the parent that a child source names are bound to the row of the copy the node is drawn in.
 */
object NameValidator {
    /**
     * A letter or underscore, then letters, digits or underscores; \p{L} takes letters of any
     * script. "sales_2" passes, "2sales" does not.
     */
    private val NAME = Regex("[\\p{L}_][\\p{L}\\p{Nd}_]*")

    /** The containers around [unit], nearest first, ending with the dashboard's root pane. */
    fun scopeOf(unit: ChartModel): Sequence<ContainerItem> =
        generateSequence(unit.parent as? ContainerItem) { it.parent as? ContainerItem }

    /**
     * Judged against each container's current source.
     */
    fun canUseSource(unit: ChartModel, source: DataSource): Boolean = usable(unit, source) { it.dataSource }

    /** The source that [unit] lacks around it for using [source]: its parent; null when [unit] may use it. */
    fun conflictingSource(unit: ChartModel, source: DataSource): DataSource? =
        source.parent.takeUnless { canUseSource(unit, source) }

    /** The sources [unit] may use, each followed by its descendants. */
    fun availableSources(space: ContainerSpace, unit: ChartModel): List<DataSource> =
        space.allSources.filter { canUseSource(unit, it) }

    /** Why [name] cannot be the name of [source] (null for a new source), or null when it can. */
    fun validate(space: ContainerSpace, source: DataSource?, name: String): NameProblem? = when {
        !NAME.matches(name) -> NameProblem.INVALID
        // Compared by identity, so a source may keep its own name in another case; "Sales" and
        // "sales" are duplicates.
        space.allSources.any { it !== source && it.name.equals(name, ignoreCase = true) } -> NameProblem.DUPLICATE
        else -> null
    }

    fun rename(source: DataSource, newName: String) {
        source.name = newName
        source.containerSpace.touch()
    }

    /** Removes [source] and its descendants; the nodes that used them lose their source. */
    fun delete(source: DataSource) {
        val space = source.containerSpace
        // Collected before the removal, while the descendants are still reachable.
        val gone = listOf(source) + TreeItemUtils.descendants(source)
        (source.parent?.children ?: space.sources).remove(source)
        // Matched by identity, so an equal but distinct source is not cleared.
        space.nodes.filter { node -> gone.any { it === node.dataSource } }.forEach { it.dataSource = null }
        space.touch()
    }

    /** The nodes that use [source] or one of its descendants, which a delete takes along. */
    fun unitsUsing(space: ContainerSpace, source: DataSource): List<ChartModel> {
        val sources = listOf(source) + TreeItemUtils.descendants(source)
        return space.nodes.filter { node -> sources.any { it === node.dataSource } }
    }

    /** A new source [name] with the text [suffix], under [base] or at the top level. */
    fun create(space: ContainerSpace, base: DataSource?, name: String, suffix: String): DataSource =
        DataSource(space, name, base, suffix).also {
            (base?.children ?: space.sources).add(it)
            space.touch()
        }

    /**
     * The nodes inside [container] that use their source now but could no longer if the container's
     * source became [chosen]; a container cut off takes the nodes inside it that rely on its source.
     */
    fun conflictsFor(container: ContainerItem, chosen: DataSource?): List<ChartModel> {
        val lost = mutableSetOf<ContainerItem>()
        // The container takes [chosen]; a container already lost counts as having no source, so
        // the loss spreads to the nodes inside it.
        val sourceOf: (ContainerItem) -> DataSource? = { c -> if (c === container) chosen else c.dataSource.takeIf { c !in lost } }
        val affected = mutableListOf<ChartModel>()
        fun visit(item: ContainerItem) {
            for (node in item.children) {
                val source = node.dataSource
                // Only nodes that work now and would stop; nodes already unable to use their
                // source are not counted.
                if (source != null && canUseSource(node, source) && !usable(node, source, sourceOf)) {
                    affected += node
                    if (node is ContainerItem) lost += node
                }
                // Nested containers are searched whether or not they were affected.
                if (node is ContainerItem) visit(node)
            }
        }
        visit(container)
        return affected
    }

    /** [text] with the placeholders {{old}} and {{old.x}} naming [new] instead; any case of [old] matches. */
    fun replace(text: String, old: String, new: String): String =
        Regex("(\\{\\{\\s*)" + Regex.escape(old) + "(\\s*}}|\\.)", RegexOption.IGNORE_CASE)
            .replace(text) { it.groupValues[1] + new + it.groupValues[2] }

    private fun usable(unit: ChartModel, source: DataSource, sourceOf: (ContainerItem) -> DataSource?): Boolean {
        // A top-level source may be used anywhere.
        val parent = source.parent ?: return true
        return scopeOf(unit).any { sourceOf(it) === parent }
    }
}
