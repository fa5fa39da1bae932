package unnamed

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.DialogEvent
import javafx.scene.control.Label
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.stage.Modality
import javafx.stage.Window
import javafx.util.Callback
import java.util.Optional
import java.util.concurrent.atomic.AtomicInteger

/**
 * The base of the program's dialogs. The first [showDialog] builds the content and the buttons;
 * OK closes only when [apply] allows it. The result is [getResult] on OK and null otherwise.
 */
abstract class BaseDialog2<R>(owner: Window?, val dialogId: String) : Dialog<R>() {

    val rx = LocalizedStrings(this::class, this)
    val strings: LocalizedStrings get() = rx

    /** A second line under the header text. */
    var headerDescription: String? = null

    /**
     * This keeps the content and buttons from being built twice when the dialog is shown again.
     */
    private var built = false
    /**
     * This is set by the button filters. It is reset before each show so that an earlier OK does
     * not count.
     */
    private var pressed: ButtonType? = null
    private var focusNode: Node? = null

    init {
        if (owner != null) initOwner(owner)
        initModality(Modality.WINDOW_MODAL)
        isResizable = true
        dialogPane.stylesheets += STYLESHEET
        // OK_DONE yields the dialog's current result. Other buttons, and closing the window, yield
        // null.
        resultConverter = Callback { button -> if (button?.buttonData == ButtonBar.ButtonData.OK_DONE) result else null }
        // runLater asks for focus only after the shown event has been handled.
        addEventHandler(DialogEvent.DIALOG_SHOWN) { focusNode?.let { node -> Platform.runLater { node.requestFocus() } } }
        DialogUtil.fitWhenShown(this)
    }

    abstract fun createContentPane(): Node

    abstract fun createButtons()

    /** Takes the dialog's input; [DialogResult.DO_NOT_CLOSE] keeps the dialog open. */
    open fun apply(): DialogResult = DialogResult.CLOSE

    /** The actions whose accelerators work while the dialog shows. */
    open fun createActions(): List<org.controlsfx.control.action.Action> = emptyList()

    fun showDialog(): Optional<R> {
        // createContentPane and createButtons run on the first show only; later shows reuse what
        // they built.
        if (!built) {
            built = true
            dialogPane.content = createContentPane()
            createButtons()
            buildHeader()
            for (action in createActions()) {
                // Actions without an accelerator are skipped.
                val accelerator = action.accelerator ?: continue
                dialogPane.scene.accelerators[accelerator] = Runnable { action.handle(ActionEvent()) }
            }
        }
        // pressed is cleared here so that closing without a button reads as not OK.
        pressed = null
        return showAndWait()
    }

    /** Shows the dialog; true when it was closed with OK. */
    fun showDialogIsResultOkDone(): Boolean {
        showDialog()
        // Closing the window without a button leaves pressed null, which counts as not OK.
        return pressed?.buttonData == ButtonBar.ButtonData.OK_DONE
    }

    fun addOkButton(): Button = addButton(ButtonType.OK, applies = true)

    fun addCancelButton(): Button = addButton(ButtonType.CANCEL, applies = false)

    fun addCloseButton(): Button = addButton(ButtonType.CLOSE, applies = true)

    /** Adds a button; one that [applies] closes only when [apply] allows it. */
    private fun addButton(type: ButtonType, applies: Boolean): Button {
        // The type is added first because lookupButton finds only types already on the pane.
        dialogPane.buttonTypes += type
        val button = dialogPane.lookupButton(type) as Button
        // The filter runs before the button's own close handling, so consuming the event keeps the
        // dialog open. pressed records only a button that closes.
        button.addEventFilter(ActionEvent.ACTION) { event ->
            if (applies && apply() == DialogResult.DO_NOT_CLOSE) event.consume() else pressed = type
        }
        return button
    }

    fun setInitFocusedNode(node: Node) {
        focusNode = node
    }

    /** Shows the error text under [key], with [args] put in. */
    fun showError(key: String, args: List<String> = emptyList()) {
        // Before the dialog is shown there is no scene, and the error has no owner window.
        LocalizedStrings.showError(rx, dialogPane.scene?.window, rx.text("$key.text", *args.toTypedArray()), null)
    }

    private fun buildHeader() {
        // Without a description, the pane keeps its default header.
        val description = headerDescription ?: return
        // headerText becomes the title line of this header.
        val title = Label(headerText).apply { styleClass += "dialog-header-title" }
        val text = Label(description).apply { styleClass += "text-muted"; isWrapText = true }
        dialogPane.header = VBox(4.0, title, text).apply {
            styleClass += "header-panel"
            padding = Insets(10.0)
        }
    }

    fun withGaps(grid: GridPane): GridPane = grid.apply {
        hgap = 8.0
        vgap = 8.0
    }

    fun withPadding(grid: GridPane): GridPane = grid.apply { padding = Insets(8.0) }

    /** Adds a column per width: -1 takes the free width, -2 its preferred width, others that width. */
    fun withColumns(grid: GridPane, vararg widths: Int): GridPane = grid.apply {
        // withColumns(grid, 100, -1, -2) gives a fixed 100-wide column, a growing column, and a
        // column no narrower than its content.
        for (width in widths) columnConstraints += ColumnConstraints().apply {
            when (width) {
                -1 -> { hgrow = Priority.ALWAYS; isFillWidth = true }
                -2 -> minWidth = Region.USE_PREF_SIZE
                else -> { minWidth = width.toDouble(); prefWidth = width.toDouble() }
            }
        }
    }

    /**
     * Places [node] by a spec "column,row[,lastColumn,lastRow],h,v": h is l, c, r or f (fill) and
     * v is t, c, b or f.
     */
    fun placeNode(grid: GridPane, node: Node, spec: String): GridPane {
        // "2,1,l,c" places the node at column 2, row 1. "0,0,2,1,f,t" spans 3 columns and 2 rows,
        // fills the width and sits at the top.
        val parts = spec.split(',').map { it.trim() }
        // Numbers run up to the first part that is not an integer. A third lone number is ignored,
        // and fewer than two numbers or two letters throw.
        val numbers = parts.takeWhile { it.toIntOrNull() != null }.map { it.toInt() }
        val (h, v) = parts.drop(numbers.size)
        val column = numbers[0]
        val row = numbers[1]
        // The last column and row are inclusive: span = last - first + 1.
        val columnSpan = if (numbers.size >= 4) numbers[2] - column + 1 else 1
        val rowSpan = if (numbers.size >= 4) numbers[3] - row + 1 else 1
        grid.add(node, column, row, columnSpan, rowSpan)
        // "c" and "f" both center; "f" also stretches, below.
        GridPane.setHalignment(node, when (h) { "l" -> HPos.LEFT; "r" -> HPos.RIGHT; else -> HPos.CENTER })
        GridPane.setValignment(node, when (v) { "t" -> VPos.TOP; "b" -> VPos.BOTTOM; else -> VPos.CENTER })
        if (h == "f") {
            GridPane.setFillWidth(node, true)
            GridPane.setHgrow(node, Priority.ALWAYS)
            (node as? Region)?.maxWidth = Double.MAX_VALUE
        }
        // Unlike horizontal fill, this leaves maxHeight as it is.
        if (v == "f") {
            GridPane.setFillHeight(node, true)
            GridPane.setVgrow(node, Priority.ALWAYS)
        }
        return grid
    }

    fun Region.limitWidth(width: Double) = BaseDialog.applyWidth(this, width)
}

/** The style sheet that the program's windows and dialogs share. */
val STYLESHEET: String = BaseDialog2::class.java.getResource("Program.css")!!.toExternalForm()

/**
 * The counter is shared by all dialogs, so ids are unique within the process even across threads.
 * An example id is "dialog-3-over-Stage".
 */
private val dialogCounter = AtomicInteger()

/** A fresh id for a dialog shown over [owner]. */
fun dialogIdFor(owner: Window?): String =
    "dialog-${dialogCounter.incrementAndGet()}" + (owner?.let { "-over-" + it.javaClass.simpleName } ?: "")
