package unnamed

import javafx.scene.paint.Color
import kotlin.math.roundToInt

/** The colours of chart series: an entry's own colour name, or the palette colour for its index. */
object SlotPalette {
    /**
     * Ten colours. [colorAt] wraps with floorMod, so index 10 gives the first colour and -1 the
     * last.
     */
    private val colors = listOf(
        "#4e79a7", "#f28e2b", "#59a14f", "#e15759", "#76b7b2",
        "#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac",
    ).map { Color.web(it) }

    /** The colour of a web colour name (`#rrggbb`, `red`, ...); null for a missing or unknown name. */
    fun colorNamed(name: String?): Color? = try {
        name?.let { Color.web(it) }
    } catch (e: IllegalArgumentException) {
        // Color.web refuses an unknown name with IllegalArgumentException, which reads here as no
        // colour.
        null
    }

    /** The palette colour for [index]; the palette repeats. */
    fun colorAt(index: Int): Color = colors[Math.floorMod(index, colors.size)]

    /** The web name (`#rrggbb`) of [color], as an entry stores it. */
    fun webName(color: Color): String =
        "#%02x%02x%02x".format((color.red * 255).roundToInt(), (color.green * 255).roundToInt(), (color.blue * 255).roundToInt())
}
