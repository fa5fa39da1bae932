package unnamed

import org.apache.logging.log4j.LogManager
import org.openpdf.text.Font
import org.openpdf.text.pdf.BaseFont
import java.awt.Color
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The program's shared resources: the font of the PDFs it writes and the log of resource problems.
 */
object AppResources {
    private val log = CanvasLog(LogManager.getLogger(LoggerNames.nameOf(AppResources::class.java)))

    /** The setting naming the installed TrueType font, used when the cached font is not usable. */
    var defaultFont = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")

    /** The setting naming the large font with every script, cached in the user's home. */
    var cachedFont = File(System.getProperty("user.home"), ".program/fonts/large-font.ttf")

    /**
     * The base font of the font settings: the cached font when it is usable; otherwise it is
     * removed and the installed font is taken. A failed load is tried again on the next call.
     */
    private val baseFonts = ConcurrentHashMap<Pair<File, File>, BaseFont>()

    /**
     * The cache key is the pair of font settings, so changing either file loads a new font on the
     * next call. A load that throws stores nothing. Two threads may both load, and the first value
     * stored is kept.
     */
    fun font(size: Float, style: Int, color: Color): Font = Font(baseFonts.getOrPut(cachedFont to defaultFont) {
        if (FontLoader.isFontUsable()) {
            FontLoader.loadFont(FontLoader.getFontFile(), "Delete it to use the installed font.")
        } else {
            FontLoader.removeInvalidFont()
            FontLoader.loadDefaultFont()
        }
    }, size, style, color)

    fun fontFile(): File = cachedFont

    fun defaultFontFile(): File = defaultFont

    fun logger(): CanvasLog = log
}
