package unnamed

/**
 * Findet einen Elementnamen, den weder [taken] (ohne Ruecksicht auf Gross- und
 * Kleinschreibung) noch [container] schon hat.
 */
internal fun uniqueNodeName(container : ContainerSpace, name : String, taken : Collection<String>) : String {
    // Counting starts at 1, so the base name itself is never returned; for base "chart" the first
    // candidate is "chart_1".
    var i = 1
    while (true) {
        val candidate = "${name}_$i"
        // A candidate must be free in both places; a case-only match in taken, such as "Chart_1"
        // against "chart_1", also counts as taken.
        if (!container.hasChild(candidate) && taken.none { it.equals(candidate, ignoreCase = true) }) {
            return candidate
        }
        i++
    }
}

/**
 * Legt ein neues Chart-Element in einen Container eines Dashboards.
 */
fun ContainerItem.addChart(
    chartType : ChartType,
    slot : GridSlot?,
    existingNames : Collection<String>
) : ChartConfig = addNode(this, "chart", slot, existingNames) {
    createChart(this, chartType, it)
}

/**
 * Legt einen neuen Pane-Container (Unterpane) in einen Container eines
 * Dashboards.
 */
fun ContainerItem.addPane(
    slot : GridSlot?,
    existingNames : Collection<String>
) : DashboardPane = addNode(this, "pane", slot, existingNames) {
    createPane(this, it)
}

/**
 * Legt ein neues Tabellen-Element in einen Container eines Dashboards.
 */
fun ContainerItem.addTable(
    slot : GridSlot?,
    existingNames : Collection<String>
) : ColumnNode = addNode(this, "table", slot, existingNames) {
    createTable(this, it)
}

/**
 * Legt einen neuen Knoten in [container] an und meldet die Belegung in der
 * Bloecketabelle des Containers.
 *
 * Der Platz wird geprueft, bevor der Knoten existiert: ein verweigertes
 * Einfuegen legt keinen Knoten an.
 *
 * Wird kein [slot] mitgegeben, erhaelt der Knoten die erste Zelle der ersten
 * ganz freien Reihe des Blocks.
 *
 * @throws IllegalArgumentException wenn [container] nicht mehr in seinem
 *   Dashboard liegt oder an der gewaehlten Stelle kein freier Platz ist.
 */
private fun <T : ChartModel> addNode(
    container : ContainerItem,
    base : String,
    slot : GridSlot?,
    existingNames : Collection<String>,
    create : (String) -> T
) : T {
    // This runs first so that a detached container fails before its block table is read or
    // written.
    requireContainerInDashboard(container)
    val blocks = BlockLocator.blockMapOf(container)
    val placement = if (slot != null) {
        // A caller-chosen slot is checked against every block, since a new node has no rectangle
        // of its own to exclude.
        checkPlacement(container, blocks, slot, exclude = null, what = "a new $base")
        slot
    } else {
        nextFreeSlot(blocks)
    }
    // The table is recorded after placement, so a row added by nextFreeSlot is kept before the
    // node exists.
    BlockLocator.record(container, blocks.grid, blocks.refs)
    // Names are made unique across the whole dashboard, not just this container.
    val name = uniqueNodeName(container.dashboard, base, existingNames)
    val node = create(name)
    node.row = placement.row
    node.column = placement.column
    node.rowSpan = placement.rowSpan
    node.columnSpan = placement.columnSpan
    // The node joins the container only after its position is fully set, so no child is ever seen
    // without one.
    container.children.add(node)
    return node
}

/**
 * Loescht ein Element aus seinem Dashboard.
 *
 * @throws IllegalArgumentException wenn [node] der Hauptcontainer seines
 *   Dashboards ist (er fuellt den Tab) oder nicht mehr in seinem Container liegt.
 */
fun removeNode(node : ChartModel) {
    // This check comes before markForDeletion, so a root pane or a detached node stays untouched
    // when it is refused.
    val container = requireParentContainer(node, "cannot be removed")
    node.markForDeletion()
    container.refresh()
}

/** Der direkte Eltern-Container von [node] im eigenen Dashboard, unter Vertrag. */
private fun requireParentContainer(node : ChartModel, verb : String) : ContainerItem {
    // Only the root pane lacks a ContainerItem parent, which is why a null cast is reported as the
    // root case.
    val container = node.parent as? ContainerItem
        ?: throw IllegalArgumentException(
            "the root pane '${node.name}' of dashboard '${node.dashboard.name}' fills the tab, so it $verb"
        )
    // Identity is compared rather than equality, so an equal but different node does not count as
    // present.
    if (container.children.none { it === node }) {
        throw IllegalArgumentException(
            "node '${node.name}' is no longer in '${container.name}' of dashboard '${node.dashboard.name}'"
        )
    }
    return container
}

private fun requireContainerInDashboard(container : ContainerItem) {
    if (container.dashboard.nodes.none { it === container }) {
        throw IllegalArgumentException(
            "container '${container.name}' is no longer in dashboard '${container.dashboard.name}'"
        )
    }
}

/**
 * Prueft, ob ein [slot] in der Bloecketabelle von [container] frei ist. Ein Block
 * zaehlt als belegt, wenn sein Rechteck das von [slot] schneidet.
 *
 * @param exclude der zu verschiebende Knoten selbst, damit er das eigene
 *   Rechteck nicht sperrt
 *
 * @throws IllegalArgumentException bei einer leeren Spanne, einer Lage ausserhalb
 *   des Rasters oder einer Ueberschneidung mit einem anderen Block
 */
private fun checkPlacement(
    container : ContainerItem,
    blocks : BlockMap,
    slot : GridSlot,
    exclude : BlockRef?,
    what : String
) {
    // The end index is inclusive; a slot at row 2 with rowSpan 3 reads as rows 2..4.
    val where = "$what cannot go at rows ${slot.row}..${slot.row + slot.rowSpan - 1}, " +
            "columns ${slot.column}..${slot.column + slot.columnSpan - 1} of " +
            "'${container.name}' in dashboard '${container.dashboard.name}'"
    // This check comes before the bounds check, so a zero or negative span gets its own message.
    require(slot.rowSpan >= 1 && slot.columnSpan >= 1) {
        "$where: a node spans at least one row and one column, " +
                "not ${slot.rowSpan} by ${slot.columnSpan}"
    }
    val rows = blocks.grid.rows.size
    val columns = blocks.grid.columns.size
    // The end is exclusive here; in a grid of 4 rows, row 2 with rowSpan 2 fits, since 2 + 2 <= 4.
    require(slot.row >= 0 && slot.column >= 0
            && slot.row + slot.rowSpan <= rows && slot.column + slot.columnSpan <= columns) {
        "$where: its grid has $columns columns and $rows rows"
    }
    // All overlapping blocks are collected, not just the first, so the message can name every one
    // of them.
    val blocker = blocks.refs.filter {
        it !== exclude && it.covers(slot.row, slot.column, slot.rowSpan, slot.columnSpan)
    }
    require(blocker.isEmpty()) {
        "$where: ${blocker.joinToString { describeItem(it) }} already covers part of it"
    }
}

/**
 * Die erste Zelle der ersten ganz freien Reihe. Findet sich keine, kommt der
 * neue Knoten in eine neue Reihe unter allen bestehenden, bis zu der die
 * Bloecketabelle erweitert wird.
 */
private fun nextFreeSlot(blocks : BlockMap) : GridSlot {
    val freeRow = BlockLocator.pointOf(blocks)
    val row : BlockPoint
    if (freeRow != null) {
        row = freeRow
    } else {
        // The new row index equals the current row count, so it sits directly below the last
        // existing row.
        row = BlockPoint(blocks.grid.rows.size, 0)
        // The table is extended before the slot is returned, so the new row already exists when
        // addNode records it.
        blocks.extendTo(blocks.grid.rows.size)
    }
    // Only row and column are passed, so the default spans of GridSlot apply.
    return GridSlot(row.row, row.column)
}

/** Legt ein neues Chart-Element in einen Container. */
private fun createChart(container : ContainerItem, chartType : ChartType, name : String) : ChartConfig =
    ChartConfig(container, name, chartType)

/** Legt einen neuen Pane-Container in einen Container. */
private fun createPane(container : ContainerItem, name : String) : DashboardPane {
    val pane = DashboardPane(container, name)
    // Panes and tables are registered with BlockLocator right when they are created; charts are
    // not.
    BlockLocator.register(pane)
    return pane
}

/** Legt ein neues Tabellen-Element in einen Container. */
private fun createTable(container : ContainerItem, name : String) : ColumnNode {
    val table = ColumnNode(container, name)
    BlockLocator.register(table)
    return table
}

/** Formulierung fuer einen Block in einer Fehlermeldung: sein Name in Hochkommas. */
private fun describeItem(ref : BlockRef) : CharSequence = "'${ref.name}'"

/** The functions above under the names the canvas and the grids call. */
object DashboardNodeFactory {
    fun createPane(container: ContainerItem, slot: GridSlot?, names: Collection<String>) = container.addPane(slot, names)

    fun createTable(container: ContainerItem, slot: GridSlot?, names: Collection<String>) = container.addTable(slot, names)

    fun createChart(container: ContainerItem, type: ChartType, slot: GridSlot?, names: Collection<String>) = container.addChart(type, slot, names)

    fun uniqueName(space: ContainerSpace, base: String, taken: Collection<String>) = uniqueNodeName(space, base, taken)

    fun removeNode(node: ChartModel) = unnamed.removeNode(node)
}
