package unnamed

import javafx.util.StringConverter

/** Shows a chart type by its name in the dialog's texts (`chartType.<TYPE>.text`). */
class ChartTypeConverter(private val dialog: BaseDialog2<*>) : StringConverter<ChartType>() {
    override fun toString(type: ChartType?): String = type?.let { dialog.rx.text("chartType.${it.name}.text") } ?: ""

    /**
     * Compares against each type's shown name; unknown text gives null, and if two types show the
     * same text the first wins.
     */
    override fun fromString(text: String?): ChartType? = ChartType.all().firstOrNull { toString(it) == text }
}
