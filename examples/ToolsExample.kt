/*
 * Runs, from the command line, tools that otherwise only the assistant calls: each option given as
 * --name=value feeds one call and prints its result under a bracketed heading. The project for
 * lookups and diagrams is read once over JDBC when --url is given, or else is an empty project.
 * The jobs then run in a fixed order (lookups, ask, markdown, pdf, xml, css, label, line),
 * whatever the order of the arguments. Each call goes through job, so a failing call prints its
 * message and the later jobs still run.
 */
package examples

import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserArguments
import com.wisecoders.dbschema.ai.domain.tool.askuser.AskUserField
import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.Callout
import com.wisecoders.dbschema.diagram.model.Depict
import com.wisecoders.dbschema.diagram.model.Drawing
import com.wisecoders.dbschema.diagram.model.Shape
import com.wisecoders.dbschema.schema.Project
import javafx.application.Platform
import org.openpdf.text.Document
import org.openpdf.text.pdf.PdfWriter
import unnamed.AppResources
import unnamed.AskUserDialog
import unnamed.CssLengthParser
import unnamed.DiagramBounds
import unnamed.DiagramPoint
import unnamed.DiagramXmlHandler
import unnamed.JdbcConnector
import unnamed.KindLookup
import unnamed.MarkdownFormatter
import unnamed.OptionLookup
import unnamed.ProjectReader
import unnamed.SqlLineParser
import unnamed.StyledTable
import unnamed.ValueLookup
import unnamed.findColumn
import unnamed.findConstraint
import unnamed.findForeignKey
import unnamed.findIndex
import unnamed.findSchema
import unnamed.findTable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask
import javax.xml.parsers.SAXParserFactory

/**
 * Does the assistant's part for the calls that no window reaches: each option hands one call its
 * input and prints the result.
 *
 *     --url=jdbc:... --user=... --password=...   the project to look in (else an empty one)
 *     --lookup=schema:public | table:public/orders | column:public/orders/id
 *              | index:... | fk:... | constraint:...   (catalog-qualified schemas as db.public)
 *     --ask=message [--title=...] --field=text:name:Label[:default] --field=choice:name:Label:a,b
 *              --field=check:name:Label
 *     --markdown=text [--lang=sql]
 *     --pdf=out.pdf --csv=file [--csv-rows] [--font=file.ttf]
 *     --xml=diagram.xml      <depict schema="public" name="orders" x y/>, <callout x y>text</callout>,
 *                            <shape name="box" x y width height/>
 *     --css="2px 3"   --label=name   --line="%builder q"
 */
fun main(args: Array<String>) {
    // Strips the leading dashes and splits only at the first "=", so values may hold "=":
    // "--line=%builder q" gives ("line", "%builder q"), and a bare "--csv-rows" gives ("csv-rows",
    // "").
    val options = args.map { it.removePrefix("--").split("=", limit = 2) }.map { it[0] to it.getOrElse(1) { "" } }
    // When an option is repeated, the last value wins; all keeps every value in order.
    fun option(name: String) = options.lastOrNull { it.first == name }?.second
    fun all(name: String) = options.filter { it.first == name }.map { it.second }

    // This read is not inside job, so a failure to connect or read ends the program before any job
    // runs.
    val project = option("url")?.let { url ->
        val envoy = JdbcConnector(url, option("user"), option("password")).startEnvoy("Example")
        try {
            ProjectReader.read(envoy.connection)
        } finally {
            envoy.close()
        }
    } ?: Project("none")
    // Set before the jobs, so the pdf job already writes with this font.
    option("font")?.let { AppResources.defaultFont = File(it) }

    // Each lookup is its own job, so one bad spec does not stop the others.
    all("lookup").forEach { spec -> job("lookup $spec") { lookup(project, spec) } }
    option("ask")?.let { message -> job("ask") { ask(AskUserArguments(option("title"), message, all("field").map(::field))) } }
    option("markdown")?.let { text -> job("markdown") { MarkdownFormatter.markdownBlock(option("lang").orEmpty(), text) } }
    // Without --csv the !! throws, and job prints the failure.
    option("pdf")?.let { pdf -> job("pdf") { writePdf(File(pdf), File(option("csv")!!), option("csv-rows") != null) } }
    option("xml")?.let { xml -> job("xml") { readDiagram(project, File(xml)) } }
    option("css")?.let { css ->
        job("css") { CssLengthParser.parse(css)?.let { "$it -> " + CssLengthParser.join(it) } ?: "not a list of positive lengths" }
    }
    option("label")?.let { label ->
        job("label") { "element kind ${KindLookup.findByName(label)}, slot ${OptionLookup.findByName(label)}, layout ${ValueLookup.findByName(label)}" }
    }
    option("line")?.let { line -> job("line") { "binding target ${SqlLineParser.parse(line)}" } }
}

/** Prints what [call] gives, or why it failed. */
private fun job(name: String, call: () -> String) {
    // Only Exception is caught; an Error still escapes.
    val text = try {
        call()
    } catch (e: Exception) {
        "failed: ${e.message}"
    }
    println("[$name]\n$text")
}

private fun lookup(project: Project, spec: String): String {
    // "column:public/orders/id" gives kind "column" and names [public, orders, id]. A spec with no
    // ":" fails here.
    val (kind, path) = spec.split(":", limit = 2)
    val names = path.split("/")
    val schema = project.findSchema(names[0])
    // A schema spec needs only one name, so it returns before a table is looked up.
    if (kind == "schema") return "schema ${schema.nameWithCatalog}"
    val table = schema.findTable(names[1])
    val unit: AbstractUnit = when (kind) {
        "table" -> table
        "column" -> table.findColumn(names[2])
        "index" -> table.findIndex(names[2])
        "fk" -> table.findForeignKey(names[2])
        "constraint" -> table.findConstraint(names[2])
        else -> error("unknown kind $kind")
    }
    // A table is placed in its schema and anything else in schema.table, so the result reads
    // "Column id in public.orders", with symbolicName as the class name.
    val where = if (unit === table) schema.nameWithCatalog else "${schema.nameWithCatalog}.${table.name}"
    return "${unit.symbolicName} ${unit.name} in $where"
}

/** A field from "text:name:Label[:default]", "choice:name:Label:a,b" or "check:name:Label". */
private fun field(spec: String): AskUserField {
    // The limit of 4 lets a text default hold colons. Choice options are split on commas, and any
    // kind other than text or choice becomes a checkbox.
    val parts = spec.split(":", limit = 4)
    return when (parts[0]) {
        "text" -> AskUserField.Text(parts[1], parts[2], parts.getOrNull(3))
        "choice" -> AskUserField.Choice(parts[1], parts[2], parts[3].split(","))
        else -> AskUserField.Checkbox(parts[1], parts[2])
    }
}

/** Shows the form on the FX thread and waits for the answer. */
private fun ask(arguments: AskUserArguments): String {
    // The FX toolkit must be started before runLater accepts the task. It is exited in finally, so
    // it stops even when the dialog fails.
    Platform.startup {}
    try {
        val answer = FutureTask { AskUserDialog(null, arguments).showAndAwait() }
        Platform.runLater(answer)
        // get blocks this thread until the dialog on the FX thread returns the answer.
        return answer.get().toString()
    } finally {
        Platform.exit()
    }
}

/** The first CSV line heads the table; the others are text cells, or CSV rows with [csvRows]. */
private fun writePdf(pdf: File, csv: File, csvRows: Boolean): String {
    // Blank lines are dropped before the header is taken; a file with no other lines makes first()
    // throw.
    val lines = csv.readLines().filter { it.isNotBlank() }
    val header = lines.first().split(",")
    // Gives every column the same relative width of 1.
    val table = StyledTable(AppResources, FloatArray(header.size) { 1f })
    header.forEachIndexed { i, name -> table.addAnchorCell(name, "column-$i", 1) }
    for (line in lines.drop(1)) {
        // With csvRows the whole line goes to addCsvRow; otherwise each comma piece becomes a text
        // cell. completeRow ends the row either way.
        if (csvRows) table.addCsvRow(line) else line.split(",").forEach { table.addTextCell(it) }
        table.completeRow()
    }
    val document = Document()
    // The writer is tied to the document before open, and close finishes the file.
    PdfWriter.getInstance(document, FileOutputStream(pdf))
    document.open()
    document.add(table)
    document.close()
    // A header and 3 data lines report "3 rows".
    return "wrote ${pdf.path}: ${header.size} columns, ${lines.size - 1} rows"
}

/** Reads the diagram file into a drawing of [project] and prints each element where it lies, relative and back. */
private fun readDiagram(project: Project, xml: File): String {
    val drawing = Drawing(xml.nameWithoutExtension, project)
    val mapped = mutableListOf<AbstractUnit>()
    val reader = SAXParserFactory.newInstance().newSAXParser().xmlReader
    // The handler adds each unit it maps, so mapped keeps the file's order.
    reader.contentHandler = DiagramXmlHandler(drawing) { mapper -> mapper.unit?.let { mapped += it } }
    reader.parse(xml.toURI().toString())
    // The first line gives the drawing's top-left position, followed by one line per element.
    return mapped.joinToString("\n", "top-left ${DiagramBounds.minPosition(drawing).text()}\n") { unit ->
        val (name, position) = when (unit) {
            is Depict -> unit.name to unit.position
            is Callout -> "\"${unit.text}\"" to unit.position
            else -> unit.name to (unit as Shape).frame.position
        }
        // Converts to relative and back, so both forms of the same point can be compared.
        val relative = DiagramBounds.toRelative(drawing, position)
        "${unit.symbolicName} $name at ${position.text()}, relative ${relative.text()}, " +
            "back to absolute ${DiagramBounds.toAbsolute(drawing, relative).text()}"
    }
}

/**
 * Prints a point as "x,y", each number written by formatDouble.
 */
private fun DiagramPoint.text() = "${CssLengthParser.formatDouble(x)},${CssLengthParser.formatDouble(y)}"
