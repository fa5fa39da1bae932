package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.openpdf.text.pdf.BaseFont

/**
 * Loads and validates the application font.
 */
object FontLoader {
    /**
     * Returns the font file path.
     *
     * @return font file
     */
    fun getFontFile(): File = AppResources.fontFile()

    /**
     * Loads the default font.
     *
     * @return loaded font
     */
    fun loadDefaultFont(): BaseFont {
        val file = AppResources.defaultFontFile()
        // The same hint is appended to both the missing-file and the unreadable-file message.
        return loadFont(file, "Please reinstall DbSchema.")
    }

    /**
     * Loads a font from file.
     *
     * @param file font file
     * @param reinstallHint hint for missing or invalid font
     * @return loaded font
     */
    fun loadFont(file: File, reinstallHint: String): BaseFont {
        // A missing path or a directory fails here, before the font library is called.
        if (!file.isFile) {
            throw FontLoadException("Font file is missing: " + file.absolutePath + ". " + reinstallHint)
        }
        return try {
            createFont(file)
        } catch (ex: Exception) {
            // The cause is logged before it is replaced by a FontLoadException that carries only
            // the path and the hint.
            AppResources.logger().log(ex, LogCategory.USER) { describeReadError(file) }
            throw FontLoadException("Font file is damaged or unreadable: " + file.absolutePath + ". " + reinstallHint)
        }
    }

    private fun createFont(file: File): BaseFont {
        // Identity-H encoding with embedding, so glyphs are written into the PDF by Unicode code
        // point.
        return BaseFont.createFont(file.absolutePath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, null, null, false, true)
    }

    /**
     * Returns whether the cached font file is usable.
     *
     * @return true if valid
     */
    fun isFontUsable(): Boolean {
        val file = getFontFile()
        // Cheap checks run first: the file must exist, be at least 16,000,000 bytes and start with
        // a known font signature. Only then is the full parse tried.
        if (!file.isFile || file.length() < 16_000_000 || !isValidFontFile(file)) {
            return false
        }
        return try {
            createFont(file)
            true
        } catch (ignored: Exception) {
            // Any parse failure counts as unusable; the cause is not logged here.
            false
        }
    }

    /**
     * Deletes the cached font file if it is invalid.
     */
    fun removeInvalidFont() {
        // A missing file is left alone; only a present but unusable file is deleted.
        if (getFontFile().exists() && !isFontUsable()) {
            FileUtils.delete(getFontFile())
        }
    }

    private fun isValidFontFile(file: File): Boolean {
        return try {
            FileInputStream(file).use { inputStream ->
                val header = inputStream.readNBytes(4)
                // The file is accepted when its first four bytes are 00 01, the ASCII bytes "true"
                // or "OTTO". Files shorter than four bytes are rejected.
                header.size == 4 &&
                        ((header[0].toInt() == 0 && header[1].toInt() == 1) ||
                                header.contentEquals("true".toByteArray()) ||
                                header.contentEquals("OTTO".toByteArray()))
            }
        } catch (ignored: IOException) {
            false
        }
    }

    private fun describeReadError(file: File): String {
        return "Font file could not be read: " + file.absolutePath
    }
}
