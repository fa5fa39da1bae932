/*
 * Tests calls made without the main window: schema and column lookup with their error messages,
 * the ask-user form, Markdown fences, PDF table styling and font loading, reading diagram XML and
 * converting positions, CSS length parsing, name lookups and the parsing of source lines. The
 * shared project has catalogs a and b, each with a schema public, plus two sales schemas that
 * differ only in case, so lookups can be checked for exact and case-blind matches. The font test
 * changes shared font settings and puts them back in finally.
 */
package unnamed

import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserArguments
import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserField
import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserResult
import com.wisecoders.dbschema.ai.domain.tool.askuser.FieldValue
import com.wisecoders.dbschema.ai.domain.tool.askuser.PressedButton
import com.wisecoders.dbschema.diagram.model.Drawing
import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.Table
import javafx.application.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.openpdf.text.Font
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils
import org.xml.sax.InputSource
import java.awt.Color
import java.io.File
import java.io.StringReader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.xml.parsers.SAXParserFactory

/** The calls that no window reaches. */
class ModelToolsTest : FxRobot() {

    private val project = Project("test").also { p ->
        listOf("a" to "public", "b" to "public", "a" to "Sales", "b" to "SALES").forEach { p.schemas.add(Schema(it.first, it.second, p)) }
    }

    @Test
    fun `a schema is found exactly before in any case, and a miss lists what exists, fenced`() {
        // SALES matches b.SALES exactly and wins over a.Sales, which matches only when case is
        // ignored.
        assertEquals("b.SALES", project.findSchema("SALES").nameWithCatalog)
        // There is no exact match here, so the case-blind one answers.
        assertEquals("b.public", project.findSchema("B.PUBLIC").nameWithCatalog)
        val several = assertThrows<LookupException> { project.findSchema("Public") }.message!!
        // Public matches two schemas when case is ignored, so the error names both inside a text
        // fence.
        assertTrue(several.startsWith("The schema name \"Public\" is in several catalogs") && several.endsWith("```text\nThe schemas of that name are: a.public, b.public.\n```\n"), several)
        val table = project.findSchema("a.public").let { it.tables.add(Table(it, "wide")) }
        (1..33).forEach { table.columns.add(Column(table, "c$it", null)) }
        val miss = assertThrows<LookupException> { table.findColumn("nope") }.message!!
        // With 33 columns, the message lists the first 30 and counts the other 3.
        assertTrue(miss.startsWith("There is no column \"nope\" in table \"wide\".\n") && miss.endsWith("```text\nThe columns there are: ${(1..30).joinToString { "c$it" }} and 3 more.\n```\n"), miss)
    }

    @Test
    fun `the ask-user form answers OK with every value, and CANCEL without values`() {
        FxToolkit.registerPrimaryStage()
        // showAndAwait blocks until a button closes the form, so it runs in runLater and hands its
        // answer to a future that the test waits on for ten seconds.
        fun ask(button: String, answer: () -> Unit): AskUserResult {
            val fields = listOf(AskUserField.Text("city", "City", "London"), AskUserField.Choice("period", "Period", listOf("month", "year")),
                AskUserField.Checkbox("totals", "Show totals"))
            val result = CompletableFuture<AskUserResult>()
            Platform.runLater { result.complete(AskUserDialog(null, AskUserArguments("Report", "Which orders?", fields)).showAndAwait()) }
            WaitForAsyncUtils.waitForFxEvents()
            answer()
            clickOn(button)
            return result.get(10, TimeUnit.SECONDS)
        }
        val values = listOf(FieldValue.TextValue("city", "Paris"), FieldValue.ChoiceValue("period", "year"), FieldValue.CheckboxValue("totals", true))
        try {
            assertEquals(AskUserResult(PressedButton.OK, values), ask("OK") {
                doubleClickOn("London").write("Paris")
                clickOn("month").clickOn("year").clickOn("Show totals")
            })
            // Cancel returns no values, even after a field was changed.
            assertEquals(AskUserResult(PressedButton.CANCEL), ask("Cancel") { clickOn("Show totals") })
        } finally {
            FxToolkit.cleanupStages()
        }
    }

    @Test
    fun `a Markdown fence is longer than any backtick run inside`() {
        assertEquals("```sql\nSELECT 1\n```\n", MarkdownFormatter.sqlBlock("SELECT 1"))
        // The text holds runs of five and two backticks, so the fence takes six, one more than the
        // longest run.
        assertEquals("``````text\na ````` b `` c\n``````\n", MarkdownFormatter.markdownBlock("text", "a ````` b `` c"))
    }

    @Test
    fun `a PDF table stripes every other text row and trims the empty cells that end a CSV row`() {
        val table = StyledTable(AppResources, floatArrayOf(1f, 1f, 1f))
        listOf("id", "name", "price").forEach { table.addAnchorCell(it, it, 1) }
        listOf("1", "Tea", "3.50").forEach { table.addTextCell(it, muted = true) }
        table.addTextCell("2", highlighted = true, muted = true)
        // The highlighted 2 and Coffee spanning two columns fill the three columns of the second
        // text row.
        table.addTextCell("Coffee", colspan = 2)
        // The two empty cells at the end are dropped, while the empty cell between 3 and Cake
        // stays.
        table.addCsvRow("3,,Cake,,")
        val rows = table.rows.map { row -> row.cells.filterNotNull() }
        assertEquals(listOf(listOf("id", "name", "price"), listOf("1", "Tea", "3.50"), listOf("2", "Coffee"), listOf("3", "", "Cake")),
            rows.map { row -> row.map { it.phrase.content } })
        assertEquals(listOf(null, Color(0xF8F7F7), Color(0xEFEEED)), rows.drop(1).map { it[0].backgroundColor })
        val fonts = rows[2].map { it.phrase.font }
        // In the second text row the highlighted cell is bold and the other is normal, each in its
        // own colour.
        assertEquals(listOf(Font.BOLD to Color(0x2A3846), Font.NORMAL to Color(0x141619)), fonts.map { it.style to it.color })
    }

    @Test
    fun `the PDF font is the cached font when usable, else the installed one, else an error with the hint`(@TempDir dir: File) {
        val fonts = File("/usr/share/fonts/truetype/dejavu")
        val settings = AppResources.cachedFont to AppResources.defaultFont
        fun font(cached: File, default: File = File(fonts, "DejaVuSans.ttf")): String {
            AppResources.cachedFont = cached
            AppResources.defaultFont = default
            return AppResources.font(9f, Font.NORMAL, Color.BLACK).baseFont.postscriptFontName
        }
        try {
            val bold = File(fonts, "DejaVuSans-Bold.ttf").readBytes()
            // A cached copy of the bold font padded with sixteen million zero bytes still loads,
            // and its name comes back.
            assertEquals("DejaVuSans-Bold", font(File(dir, "large.ttf").apply { writeBytes(bold + ByteArray(16_000_000)) }))
            // The bold font's bytes alone and a file of only zero bytes are both expected to be
            // refused: the installed regular font is used, and the cached file is deleted.
            for (unusable in listOf(bold, ByteArray(16_000_000))) {
                val cached = File(dir, "cached${unusable.size}.ttf").apply { writeBytes(unusable) }
                assertEquals("DejaVuSans", font(cached))
                assertFalse(cached.exists())
            }
            // With neither file present, the error says that the default is missing and gives its
            // path.
            val missing = assertThrows<FontLoadException> { font(File(dir, "none"), File(dir, "gone.ttf")) }.message!!
            assertTrue(missing.startsWith("Font file is missing: $dir/gone.ttf. Please reinstall"), missing)
            val broken = File(dir, "broken.ttf").apply { writeText("true, but not a font") }
            // A readable default file that is not a font gives the damaged error instead.
            val damaged = assertThrows<FontLoadException> { font(File(dir, "none"), broken) }.message!!
            assertTrue(damaged.startsWith("Font file is damaged or unreadable: $broken. Please reinstall"), damaged)
        } finally {
            AppResources.cachedFont = settings.first
            AppResources.defaultFont = settings.second
        }
    }

    @Test
    fun `diagram XML maps its elements onto the drawing, and positions convert against the top-left live element`() {
        project.findSchema("a.public").let { it.tables.add(Table(it, "orders")) }
        val drawing = Drawing("d", project)
        val kinds = mutableListOf<ElementKind?>()
        fun read(xml: String) = SAXParserFactory.newInstance().newSAXParser().xmlReader.run {
            contentHandler = DiagramXmlHandler(drawing) { kinds += it.kind }
            parse(InputSource(StringReader(xml)))
        }
        // An empty drawing has minimum (0, 0), so relative positions equal absolute ones.
        assertEquals(DiagramPoint(0.0, 0.0), DiagramBounds.minPosition(drawing))
        assertEquals(DiagramPoint(7.0, 8.0), DiagramBounds.toRelative(drawing, DiagramPoint(7.0, 8.0)))
        // The first depict names ORDERS in a.public and finds the table orders; the callout's text
        // is trimmed.
        read("""<d><depict schema="a.public" name="ORDERS" x="140" y="200"/><callout x="100" y="90"> Note </callout>
            <shape name="box" x="120" y="15" width="80" height="40"/><depict name="orders" x="1" y="2"/></d>""")
        // The five kinds come in the order the elements end: the four children first, then the
        // root d, which has no kind.
        assertEquals(listOf(ElementKind.DEPICT, ElementKind.CALLOUT, ElementKind.SHAPE, ElementKind.DEPICT, null), kinds)
        assertEquals("Note", drawing.callouts.single().text)
        assertEquals(listOf(80.0, 40.0), drawing.shapes.single().frame.let { listOf(it.width, it.height) })
        assertEquals(DiagramPoint(1.0, 2.0), DiagramBounds.minPosition(drawing))
        drawing.depicts[1].markForDeletion()
        // With the second depict deleted, x comes from the callout at 100 and y from the shape at
        // 15.
        assertEquals(DiagramPoint(100.0, 15.0), DiagramBounds.minPosition(drawing))
        // (140 - 100, 200 - 15) gives (40, 185), and toAbsolute adds the minimum back.
        assertEquals(DiagramPoint(40.0, 185.0), DiagramBounds.toRelative(drawing, drawing.depicts[0].position))
        assertEquals(DiagramPoint(140.0, 200.0), DiagramBounds.toAbsolute(drawing, DiagramPoint(40.0, 185.0)))
        // A depict naming no existing table fails the whole read.
        assertThrows<LookupException> { read("""<depict name="nope" x="1" y="2"/>""") }
    }

    @Test
    fun `CSS lengths parse positive px and plain numbers and print them back`() {
        // Tokens split on runs of spaces: a px suffix gives CssPx, and a bare number gives
        // CssNumber.
        val lengths = CssLengthParser.parse(" 2px  3.5 4.0px")!!
        assertEquals(listOf(CssPx(2.0), CssNumber(3.5), CssPx(4.0)), lengths)
        assertEquals("2px 3.5 4px", CssLengthParser.join(lengths))
        // Empty or blank input, a negative or zero value, a unit without a number, or any unit but
        // px makes the whole parse null.
        listOf("", "  ", "2px -1", "0", "px", "3em").forEach { assertNull(CssLengthParser.parse(it), it) }
    }

    @Test
    fun `labels find their kinds exactly, and a source line's percent word picks its binding target`() {
        // Names match only in exact case, and null finds nothing.
        assertEquals(listOf(ElementKind.CALLOUT, null, null), listOf("callout", "Callout", null).map(KindLookup::findByName))
        assertEquals(SlotKind.SPLIT, OptionLookup.findByName("split"))
        assertEquals(PaneLayout.GRID, ValueLookup.findByName("grid"))
        val lines = listOf("%builder q", "%builder\nx", "%Builder q", "%run x", "%", "SELECT 1", " %builder q")
        // Only a line that starts with %builder in that case is BUILDER, and a line break may
        // follow the word. Other percent words and a bare percent are UNKNOWN, and a line that
        // does not start with a percent sign, including one with a leading space, is SQL.
        assertEquals("BUILDER BUILDER UNKNOWN UNKNOWN UNKNOWN SQL SQL", lines.map(SqlLineParser::parse).joinToString(" "))
    }
}
