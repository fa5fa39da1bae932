package unnamed

import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.chart.AreaChart
import javafx.scene.chart.Axis
import javafx.scene.chart.BarChart
import javafx.scene.chart.CategoryAxis
import javafx.scene.chart.Chart
import javafx.scene.chart.LineChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.PieChart
import javafx.scene.chart.ScatterChart
import javafx.scene.chart.StackedBarChart
import javafx.scene.chart.XYChart
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import kotlin.math.roundToInt

/**
 * The tile of a chart: draws its last result as the chart's type says, or a message why it has
 * none. The slots name the columns: X the categories, each Y a series, SPLIT a column whose values
 * split the rows into series when there is one Y. Without X the first column gives the categories;
 * without Y every numeric column is a series. The edit button
 * and a double-click call [onEdit].
 */
class DialogEntry(val item: ChartConfig, private val onEdit: () -> Unit) : StackPane() {
    private val strings = LocalizedStrings(DialogEntry::class, this)
    private val message = Label().apply {
        isWrapText = true
        styleClass += "text-muted"
    }
    /**
     * Every children.setAll below keeps this button, so it stays over the chart or the message.
     */
    private val editButton = strings.button("edit", onEdit).apply { StackPane.setAlignment(this, Pos.TOP_RIGHT) }

    /** The result drawn last, for the edit dialog; null before the layout delivers one. */
    var lastResult: LoadedQuery? = null
        private set

    /** A series to draw: its name and colour, and its points as (category or x, value). */
    private class Line(val name: String, val color: Color, val points: MutableList<Pair<Any?, Number>> = mutableListOf())

    init {
        styleClass += "dashboard-chart"
        id = "chart-${item.id}"
        /**
         * Only a primary-button double-click edits; other clicks pass.
         */
        setOnMouseClicked { if (it.button == MouseButton.PRIMARY && it.clickCount == 2) onEdit() }
        children += listOf(message, editButton)
    }

    fun show(result: LoadedQuery) {
        lastResult = result
        reload()
    }

    fun reload() {
        // Nothing is redrawn before the first result arrives.
        val result = lastResult ?: return
        if (result.rows.isEmpty()) showMessage(strings.text("noRows.text")) else children.setAll(draw(result), editButton)
    }

    /** Forgets the result before a new layout runs. */
    fun dispose() {
        lastResult = null
        // Drops the drawn chart and leaves only the empty message and the button.
        showMessage("")
    }

    fun onChange(event: ChangeEvent) = showMessage(event.toLocalizedMessage(strings).format(strings))

    private fun showMessage(text: String) {
        message.text = text
        children.setAll(message, editButton)
    }

    private fun draw(result: LoadedQuery): Chart {
        val names = result.columnNames
        // A {{column}} entry names its column like a plain entry; unknown names are skipped.
        val slots = item.slots.map { entry ->
            val name = entry.name?.removeSurrounding("{{", "}}")?.trim()
            // Matching ignores case, so "{{ Sales }}" finds column "SALES". A null or unknown name
            // gives -1 and is filtered out.
            entry to names.indexOfFirst { it.equals(name, ignoreCase = true) }
        }.filter { it.second >= 0 }
        val xSlot = slots.firstOrNull { it.first.kind == SlotKind.X }
        // Without an X slot, column 0 gives the categories.
        val x = xSlot?.second ?: 0
        // Defaulted series carry a null entry, so they take palette colours by position.
        val ys = slots.filter { it.first.kind == SlotKind.Y }
            .ifEmpty { names.indices.filter { it != x && result.isSelectedAt(it) }.map { null to it } }
        // The split column applies to a single value column; with several, each is a series of its own.
        val splitSlot = slots.firstOrNull { it.first.kind == SlotKind.SPLIT }?.takeIf { ys.size == 1 && item.type != ChartType.PIE }
        // Each distinct x value maps to the index of its first appearance. For x values B, A, B
        // this gives B=0, A=1.
        val categories = result.rows.map { it[x] }.distinct().withIndex().associate { (i, v) -> v to i }
        val splits = splitSlot?.let { (_, s) -> result.rows.map { it[s] }.distinct() }
        // With a split, there is one line per distinct split value, named by it; a null value
        // gives an empty name.
        val lines = splits?.mapIndexed { i, v -> Line("${v ?: ""}", SlotPalette.colorAt(i)) }
            ?: ys.mapIndexed { i, (entry, y) -> Line(names[y], SlotPalette.colorNamed(entry?.colorName) ?: SlotPalette.colorAt(i)) }
        // sortedBy is stable, so rows of the same category keep their order.
        for (row in result.rows.sortedBy { categories[it[x]] }) for ((i, slot) in ys.withIndex()) {
            // Strings that parse as numbers count; other non-numeric values are skipped.
            val value = numberOf(row[slot.second]) ?: continue
            // With a split, ys holds one column, and the line is the position of the row's split
            // value.
            lines[if (splitSlot == null) i else splits!!.indexOf(row[splitSlot.second])].points += row[x] to value
        }
        // Empty series are left out of XY charts. The pie draws the first line only.
        val drawn = lines.filter { it.points.isNotEmpty() }
        val chart = when {
            item.type == ChartType.PIE -> PieChart(FXCollections.observableArrayList(lines.firstOrNull()?.points.orEmpty().map { (k, v) ->
                PieChart.Data("${k ?: ""}", v.toDouble())
            })).apply { isLegendVisible = false }
            // The number axis applies only when isSelectedAt accepts the x column. Points whose x
            // is no number are then dropped by xOf.
            item.type == ChartType.SCATTER && result.isSelectedAt(x) ->
                xyChart(NumberAxis().apply { isForceZeroInRange = false }, drawn, ::numberOf)
            else -> {
                // The axis keeps the categories in their order, across all series.
                val axis = CategoryAxis(FXCollections.observableArrayList(categories.keys.map { "${it ?: ""}" }.distinct()))
                // Auto-ranging is off so the axis keeps exactly these categories in this order.
                xyChart(axis.apply { isAutoRanging = false }, drawn) { "${it ?: ""}" }
            }
        }
        chart.title = item.title
        chart.animated = false
        // The chart shrinks to the tile rather than growing the grid.
        chart.setMinSize(0.0, 0.0)
        // The series take the modena colour slots, so the chart's CSS draws them in these colours.
        val colors = if (item.type == ChartType.PIE) (0 until 8).map { SlotPalette.colorAt(it) } else drawn.map { it.color }
        // At most eight slots are set. For opaque red: "CHART_COLOR_1: rgba(255, 0, 0, 1.0);
        // CHART_COLOR_1_TRANS_20: rgba(255, 0, 0, 0.2); ...".
        chart.style = colors.take(8).withIndex().joinToString(" ") { (i, c) ->
            "CHART_COLOR_${i + 1}: ${rgba(c, 1.0)}; CHART_COLOR_${i + 1}_TRANS_20: ${rgba(c, 0.2)}; CHART_COLOR_${i + 1}_TRANS_70: ${rgba(c, 0.7)};"
        }
        return chart
    }

    private fun <X> xyChart(xAxis: Axis<X>, lines: Collection<Line>, xOf: (Any?) -> X?): XYChart<X, Number> {
        val chart = when (item.type) {
            ChartType.LINE -> LineChart(xAxis, NumberAxis())
            ChartType.AREA -> AreaChart(xAxis, NumberAxis())
            ChartType.SCATTER -> ScatterChart(xAxis, NumberAxis())
            else -> if (item.stacked) StackedBarChart(xAxis, NumberAxis()) else BarChart(xAxis, NumberAxis())
        }
        chart.data.setAll(lines.map { line ->
            XYChart.Series(line.name, FXCollections.observableArrayList(line.points.mapNotNull { (k, v) -> xOf(k)?.let { XYChart.Data(it, v) } }))
        })
        // One series needs no legend.
        chart.isLegendVisible = lines.size > 1
        return chart
    }

    /**
     * Numbers pass as they are, strings parse as Double, and anything else is null.
     */
    private fun numberOf(value: Any?): Number? = value as? Number ?: (value as? String)?.toDoubleOrNull()

    private fun rgba(c: Color, alpha: Double) =
        "rgba(${(c.red * 255).roundToInt()}, ${(c.green * 255).roundToInt()}, ${(c.blue * 255).roundToInt()}, ${c.opacity * alpha})"
}
