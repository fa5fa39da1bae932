package unnamed

import java.awt.Color

import org.openpdf.text.Anchor
import org.openpdf.text.Font
import org.openpdf.text.Phrase
import org.openpdf.text.pdf.PdfPCell
import org.openpdf.text.pdf.PdfPTable

/**
 * Builder for styled PDF tables.
 */
class StyledTable(
    private val styles: AppResources,
    widths: FloatArray,
) : PdfPTable(widths) {

    /**
     * Running count of grid slots filled by text, phrase and anchor cells. It drives the zebra
     * striping; addRow cells do not advance it.
     */
    private var columnIndex = 0

    init {
        widthPercentage = 100f
        setSpacingAfter(8f)
        setSpacingBefore(8f)
        setLockedWidth(false)
    }

    /**
     * Adds a text cell to the table.
     *
     * @param text cell text
     * @param colspan number of columns
     * @param highlighted render highlighted style
     * @param muted render muted style
     */
    fun addTextCell(text: String?, colspan: Int = 1, highlighted: Boolean = false, muted: Boolean = false) {
        val color = when {
            // Highlighted wins over muted when both flags are set.
            highlighted -> highlightColor
            muted -> mutedColor
            else -> textDark
        }
        val fontStyle = if (highlighted) Font.BOLD else Font.NORMAL
        val phrase = Phrase(text, styles.font(9f, fontStyle, color))
        addPhraseCell(phrase, colspan)
    }

    /**
     * Adds a phrase cell to the table.
     *
     * @param phrase cell content
     * @param colspan number of columns
     */
    fun addPhraseCell(phrase: Phrase, colspan: Int = 1) {
        val cell = PdfPCell(phrase)
        cell.borderColor = borderLineColor
        cell.borderWidth = 0f
        cell.colspan = colspan
        cell.paddingBottom = 4f
        // Row number comes from slots filled so far. With 3 columns, slot 4 is row 1 and is not
        // shaded; slots 0 to 2 are row 0 and are shaded.
        val row = columnIndex / relativeWidths.size
        if (row % 2 == 0) {
            cell.backgroundColor = zebraRowColor
        }
        addCell(cell)
        // Adding colspan keeps the row count right for spanning cells.
        columnIndex += colspan
    }

    /**
     * Adds a CSV-like row with trailing empty cells removed.
     *
     * @param line CSV line
     */
    fun addCsvRow(line: String) {
        val parts = line.split(",")
        // Split keeps empty fields, so "a,,b,," becomes five parts, trimmed here to "a", "", "b".
        // A line with only commas gives an empty row.
        val lastNonEmpty = parts.indexOfLast { !it.isEmpty() }
        val row = if (lastNonEmpty < 0) emptyList() else parts.subList(0, lastNonEmpty + 1)
        addRow(row)
    }

    /**
     * Adds a data row to the table.
     *
     * @param cells cell values
     */
    fun addRow(cells: List<String>) {
        for (cellValue in cells) {
            // Data cells always use bold muted text on a light gray fill, without striping.
            val cell = PdfPCell(Phrase(cellValue, styles.font(9f, Font.BOLD, mutedColor)))
            cell.borderColor = borderLineColor
            cell.borderWidth = 0f
            cell.paddingBottom = 4f
            cell.backgroundColor = lightGrayFill
            addCell(cell)
        }
    }

    /**
     * Adds an anchored header cell to the table.
     *
     * @param text cell text
     * @param anchorName destination name
     * @param colspan number of columns
     */
    fun addAnchorCell(text: String?, anchorName: String?, colspan: Int) {
        val anchor = Anchor(text, styles.font(11f, Font.BOLD, textWhite))
        anchor.name = anchorName
        val cell = PdfPCell(anchor)
        cell.borderColor = borderLineColor
        cell.borderWidth = 0f
        // Header cells get only a bottom rule; the other borders stay at zero width.
        cell.borderWidthBottom = 0.7f
        cell.borderColorBottom = bottomBorderColor
        cell.backgroundColor = headerBackground
        cell.colspan = colspan
        cell.paddingBottom = 4f
        addCell(cell)
        columnIndex += colspan
    }

    companion object {
        val textDark = Color(0x141619)
        val textWhite = Color(0xFFFFFF)
        val highlightColor = Color(0x2A3846)
        private val mutedColor = Color(0x56595D)
        val successColor = Color(0x0055B1)
        private val zebraRowColor = Color(0xF8F7F7)
        val headerBackground = Color(0x1D96B2)
        private val lightGrayFill = Color(0xEFEEED)
        /**
         * Every cell border except the header bottom rule is zero width, so this color only
         * matters if a width is set later.
         */
        private val borderLineColor = Color(0x0FFFFF)
        private val bottomBorderColor = Color(0xCAD2DE)
    }
}
