package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.schema.Schema
import javafx.scene.control.Button
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.BorderPane

/**
 * Edits a builder source's query: the project tables it depicts, the columns chosen from them and
 * whether it groups by those columns. The pane lists the depicted tables with their chosen columns.
 */
class QueryBuilderPane(private val host: BuilderHost, private val builder: BuilderQuery) : BorderPane() {

    private val rx = LocalizedStrings(QueryBuilderPane::class, this)
    private val tree = TreeView(TreeItem<String>()).apply {
        id = "builderTables"
        isShowRoot = false
    }
    private val status = Label().apply {
        id = "builderStatus"
        styleClass += "text-muted"
        isWrapText = true
    }

    init {
        id = "queryBuilder"
        center = tree
        bottom = status
        refresh()
    }

    /** The pane's texts; a button made without handler calls the pane's method of its key, as `groupBy`. */
    fun actions(): LocalizedStrings = rx

    /** A button that adds a table of the project, chosen among those not depicted yet. */
    fun sourcesButton(): Button = rx.button("sources") {
        // Tables already depicted are left out, so none is added twice.
        val tables = host.dialog.workspace.project().schemas.flatMap { it.tables }.filter { it !in builder.depicts }
        // Keyed by qualified name; if two tables share one, only the last is offered.
        val byName = tables.associateBy { qualified(it) }
        // Preselects the first name. With no tables left, the list is empty and the default is
        // null.
        val chooser = ChoiceDialog(byName.keys.firstOrNull(), byName.keys)
        chooser.title = rx.text("sourcesChooser.text")
        chooser.headerText = null
        chooser.contentText = rx.text("table.text")
        // Owned by the pane's window once shown, so the dialog stays over it.
        scene?.window?.let { chooser.initOwner(it) }
        // Cancelling gives null and changes nothing.
        val table = chooser.showAndWait().orElse(null)?.let { byName[it] } ?: return@button
        builder.depicts += table
        changed()
    }

    /** A menu of the depicted tables' columns; checking a column chooses it. */
    fun columnsButton(): MenuButton = MenuButton(rx.text("columns.text")).apply {
        id = "columns"
        // Filled on each opening, since the depicted tables change in between.
        setOnShowing {
            val columnItems = builder.depicts.flatMap { table ->
                table.columns.map { column ->
                    CheckMenuItem("${table.name}.${column.name}").apply {
                        // Keeps underscores in column names from being read as mnemonics.
                        isMnemonicParsing = false
                        // Set before the listener is added, so filling the menu does not count as
                        // a change.
                        isSelected = column in builder.columns
                        selectedProperty().addListener { _, _, selected ->
                            if (selected) builder.columns += column else builder.columns -= column
                            changed()
                        }
                    }
                }
            }
            // An empty menu gets one disabled item telling there are no columns.
            items.setAll(columnItems.ifEmpty { listOf(MenuItem(rx.text("noColumns.text")).apply { isDisable = true }) })
        }
    }

    /** Groups the rows by the chosen columns, counting them, or stops grouping. */
    fun groupBy() {
        builder.groupBy = !builder.groupBy
        changed()
    }

    /** The SELECT the builder makes, or null while it depicts no table. */
    fun currentText(): String? = builder.sql()

    /**
     * Every edit refreshes the list and has the host take the builder's new SQL.
     */
    private fun changed() {
        refresh()
        host.resetSql()
    }

    /** Lists the depicted tables with their chosen columns, and tells what the query selects. */
    private fun refresh() {
        tree.root.children.setAll(builder.depicts.map { table ->
            TreeItem(qualified(table)).apply {
                // Identity, not equality, ties a column to its table.
                children.setAll(builder.columns.filter { it.table === table }.map { TreeItem(it.name) })
                isExpanded = true
            }
        })
        status.text = rx.text(when {
            builder.depicts.isEmpty() -> "empty.text"
            // Chosen columns of tables no longer depicted do not count; with none left, the status
            // tells that all columns are selected.
            builder.columns.none { it.table in builder.depicts } -> "allColumns.text"
            builder.groupBy -> "grouped.text"
            else -> "notGrouped.text"
        })
    }

    /**
     * A table outside a schema goes by its bare name.
     */
    private fun qualified(table: AbstractTable): String =
        (table.parent as? Schema)?.let { "${it.nameWithCatalog}.${table.name}" } ?: table.name
}
