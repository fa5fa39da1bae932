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

/**
 * The tile of a chart: draws its last result as the chart's type says, or a message why it has
 * none. The slots name the columns: X the categories, each Y a series, SPLIT a column whose values
 * split the rows into series. Without X the first column gives the categories; without Y every
 * numeric column is a series. The edit button and a double-click call [onEdit].
 */
class DialogEntry(val item: ChartConfig, private val onEdit: () -> Unit) : StackPane() {
    private val strings = LocalizedStrings(DialogEntry::class, this)
    private val message = Label().apply {
        isWrapText = true
        styleClass += "text-muted"
    }
    private val editButton = strings.button("edit", onEdit).apply { StackPane.setAlignment(this, Pos.TOP_RIGHT) }

    /** The result drawn last, for the edit dialog; null before the layout delivers one. */
    var lastResult: LoadedQuery? = null
        private set

    /** A series to draw: its name and colour, and its points as (category or x, value). */
    private class Line(val name: String, val color: Color, val points: MutableList<Pair<Any?, Number>> = mutableListOf())

    init {
        styleClass += "dashboard-chart"
        id = "chart-${item.id}"
        setOnMouseClicked { if (it.button == MouseButton.PRIMARY && it.clickCount == 2) onEdit() }
        children += listOf(message, editButton)
    }

    fun show(result: LoadedQuery) {
        lastResult = result
        reload()
    }

    fun reload() {
        val result = lastResult ?: return
        if (result.rows.isEmpty()) showMessage(strings.text("noRows.text")) else children.setAll(draw(result), editButton)
    }

    /** Forgets the result before a new layout runs. */
    fun dispose() {
        lastResult = null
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
            entry to names.indexOfFirst { it.equals(name, ignoreCase = true) }
        }.filter { it.second >= 0 }
        val x = slots.firstOrNull { it.first.kind == SlotKind.X }?.second ?: 0
        val split = slots.firstOrNull { it.first.kind == SlotKind.SPLIT }?.second
        val ys = slots.filter { it.first.kind == SlotKind.Y }.map { it.first.colorName to it.second }
            .ifEmpty { names.indices.filter { it != x && result.isSelectedAt(it) }.map { null to it } }
        val lines = LinkedHashMap<String, Line>()
        for (row in result.rows) for ((colorName, y) in ys) {
            val value = numberOf(row[y]) ?: continue
            // Split series are named by the split value, after the value column when there are several.
            val name = if (split == null) names[y] else listOfNotNull(names[y].takeIf { ys.size > 1 }, "${row[split]}").joinToString(" ")
            lines.getOrPut(name) {
                Line(name, SlotPalette.colorNamed(colorName.takeIf { split == null }) ?: SlotPalette.colorAt(lines.size))
            }.points += row[x] to value
        }
        val chart = when {
            item.type == ChartType.PIE -> PieChart(FXCollections.observableArrayList(result.rows.mapNotNull { row ->
                ys.firstOrNull()?.let { numberOf(row[it.second]) }?.let { PieChart.Data("${row[x] ?: ""}", it.toDouble()) }
            })).apply { isLegendVisible = false }
            item.type == ChartType.SCATTER && result.isSelectedAt(x) ->
                xyChart(NumberAxis().apply { isForceZeroInRange = false }, lines.values, ::numberOf)
            else -> xyChart(CategoryAxis(), lines.values) { "${it ?: ""}" }
        }
        chart.title = item.title
        chart.animated = false
        // The series take the modena colour slots, so the chart's CSS draws them in these colours.
        val colors = if (item.type == ChartType.PIE) (0 until 8).map { SlotPalette.colorAt(it) } else lines.values.map { it.color }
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
        chart.isLegendVisible = lines.size > 1
        return chart
    }

    private fun numberOf(value: Any?): Number? = value as? Number ?: (value as? String)?.toDoubleOrNull()

    private fun rgba(c: Color, alpha: Double) =
        "rgba(${(c.red * 255).toInt()}, ${(c.green * 255).toInt()}, ${(c.blue * 255).toInt()}, ${c.opacity * alpha})"
}
