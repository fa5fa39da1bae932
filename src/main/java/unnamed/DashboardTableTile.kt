package unnamed

import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * The tile of a table node drawn under [copy]: its template grid ([nested]; none inside a copy),
 * then one grid per row of its source, made by [copyFactory]. Copies it replaces go to
 * [onForget], so the canvas drops their tiles.
 */
class DashboardTableTile(
    val column: ColumnNode,
    copy: BiTableCopy?,
    nested: DashboardContainer?,
    private val copyFactory: (BiTableCopy) -> DashboardContainer,
    private val onForget: (BiTableCopy) -> Unit,
) : StackPane() {
    private val strings = LocalizedStrings(DashboardTableTile::class, this)
    private val status = Label().apply {
        isWrapText = true
        styleClass += "text-muted"
    }
    private val copyBox = VBox(6.0)
    private var copies: List<BiTableCopy> = emptyList()

    init {
        styleClass += "dashboard-table"
        id = "table-${column.id}"
        // listOfNotNull drops the absent template grid, so the tile of a copy starts with the
        // status line.
        val box = VBox(6.0, *listOfNotNull(nested?.let(::fit), status, copyBox).toTypedArray())
        // The box fills the width. Grids bound to the tile's height make it scroll vertically, one
        // grid per screen.
        children += ScrollPane(box).apply { isFitToWidth = true }
    }

    /** A grid as tall as the tile, so the template and each copy show one at a time. */
    private fun fit(grid: DashboardContainer) = grid.also { it.prefHeightProperty().bind(heightProperty()) }

    /** Replaces the copies by a grid for each of [list], built at once so their tiles can be claimed. */
    fun showRows(list: List<BiTableCopy>, source: DataSource, count: Int) {
        replaceCopies(list)
        status.text = strings.text("rows.text", source.title, count)
    }

    /** Shows why the table has no rows, and drops the copies of an earlier run. */
    fun onChange(event: ChangeEvent) {
        // An empty list still forgets every copy shown so far.
        replaceCopies(emptyList())
        status.text = event.toLocalizedMessage(strings).format(strings)
    }

    private fun replaceCopies(list: List<BiTableCopy>) {
        // Old copies are forgotten before the new list is stored and its grids are built, so the
        // canvas has dropped their tiles before the new ones are claimed.
        copies.forEach(onForget)
        copies = list
        copyBox.children.setAll(list.map { fit(copyFactory(it)) })
    }
}
