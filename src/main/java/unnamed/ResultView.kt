package unnamed

import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import java.util.concurrent.CancellationException

/**
 * Shows a query result: a status line and the bound values above a grid
 * of fetched rows.
 */
class ResultView : BorderPane(), ResultViewBase {

    override val bundle = LocalizedStrings(ResultView::class, this)

    override val model = Payload()

    /** The status sentence. */
    private val statusLabel = Label()

    /** The values bound to the query's parameters. */
    private val boundLabel = Label()

    private val renderer: ResultGridBase = ResultGrid(this)

    init {
        id = "sourceResult"
        statusLabel.id = "resultStatus"
        renderer.id = "resultGrid"
        statusLabel.styleClass += "text-muted"
        statusLabel.isWrapText = true
        statusLabel.text = bundle.getString("notRun.text")
        // Turning mnemonic parsing off shows underscores in messages as typed.
        statusLabel.isMnemonicParsing = false

        boundLabel.id = "boundValues"
        boundLabel.styleClass += "text-muted"
        boundLabel.isWrapText = true
        boundLabel.isMnemonicParsing = false
        // The bound-values line starts hidden and takes no space.
        showBoundValues(emptyList())

        /* The status line and the bound values, one under the other. */
        top = VBox(2.0, statusLabel, boundLabel).apply { padding = Insets(4.0, 6.0, 4.0, 6.0) }
        center = renderer
    }

    /** Show that a load is in flight. */
    fun showRunning() {
        statusLabel.text = bundle.getString("running.text")
        showBoundValues(emptyList())
    }

    /**
     * Show the values a parameter-binding query supplied to its bound
     * parameters, or clear the line when there are none.
     */
    fun showBoundValues(values: List<ColumnEntry>) {
        // Hidden and unmanaged together, so an empty line leaves no gap under the status.
        boundLabel.isVisible = values.isNotEmpty()
        boundLabel.isManaged = values.isNotEmpty()
        boundLabel.text =
            if (values.isEmpty()) ""
            else bundle.getString("bound.text", values.joinToString("; ") {
                // A null value is shown with the localized null text instead of an empty string.
                val value = it.value?.toString() ?: bundle.getString("nullValue.text")
                when (val source = it.source) {
                    /* Without a source only the name and value are shown. */
                    null -> bundle.getString("boundValue.text", it.name, value)
                    else -> bundle.getString("boundValueFromSource.text", it.name, source.name, value)
                }
            })
    }

    /**
     * Show the status message for [result].
     */
    fun showResultMessage(result: NamedSource) {
        // Any earlier bound values are cleared, as they belonged to a previous run.
        statusLabel.text = result.toLocalizedMessage(bundle).format(bundle)
        showBoundValues(emptyList())
    }

    /**
     * Show that the rows were read, naming the cap when the result was
     * capped.
     */
    fun showLoaded() {
        // The grid is updated before the status sentence that describes it.
        renderer.showLoaded()
        statusLabel.text =
            if (model.capped)
                // A capped result names only the limit, since the full row count was not read.
                bundle.getString("loadedCapped.text", model.rowLimit.toString())
            else
                bundle.getString("loaded.text", model.rowLimit.toString(), model.rowCount.toString())
    }

    /** Show why there are no rows. */
    fun showError(cause: Throwable) {
        // A cancelled load reads as stopped rather than failed; a failure without a message is
        // described from the throwable itself.
        statusLabel.text =
            if (cause is CancellationException) bundle.getString("stopped.text")
            else bundle.getString("failed.text", cause.message ?: ThrowableText.describe(cause))
    }

    /**
     * Show a status sentence by bundle key.
     */
    fun showStatusKey(key: String) {
        // The key is given without its suffix, e.g. "running" reads "running.text".
        statusLabel.text = bundle.getString(key + ".text")
        showBoundValues(emptyList())
    }

    /** Copy the loaded grid to the clipboard in the given format. */
    private fun copyToClipboard(format: ExportFormat) {
        val content = ClipboardContent()
        content.putString(ResultExporter.export(renderer, model, format))
        // Setting the content replaces whatever the system clipboard held.
        Clipboard.getSystemClipboard().setContent(content)
    }

    /** Ignored. */
    override fun update(event: ResultUpdate) = Unit

    /** Ignored. */
    override fun accept(value: Any?) = Unit

    /** COPY — same as COPY AS CSV. */
    @Action
    fun clipboardCopy() = copyToClipboard(ExportFormat.CSVComma)

    /** COPY AS CSV (comma-separated). */
    @Action
    fun clipboardCopyCSV() = copyToClipboard(ExportFormat.CSVComma)

    /** COPY AS Tab-Separated (CST). */
    @Action
    fun clipboardCopyCST() = copyToClipboard(ExportFormat.CSVTab)

    /** COPY AS Pipe-Separated (CSP). */
    @Action
    fun clipboardCopyCSP() = copyToClipboard(ExportFormat.CSVPipe)

    /** COPY AS JSON. */
    @Action
    fun clipboardCopyJSON() = copyToClipboard(ExportFormat.JSON)

    /** COPY AS MARKDOWN. */
    @Action
    fun clipboardCopyMD() = copyToClipboard(ExportFormat.MD)

    /** COPY AS XML. */
    @Action
    fun clipboardCopyXML() = copyToClipboard(ExportFormat.XML)
}
