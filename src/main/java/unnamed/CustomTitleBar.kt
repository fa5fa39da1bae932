/*
 * Builds a custom title bar for an undecorated stage: a title label, an about button, and
 * minimize, maximize and close buttons, laid out differently on the full-screen path. Maximize
 * uses the stage's native maximized flag, full screen, or sizes the stage to the screen's visual
 * bounds, saving the prior geometry in the restore fields first. The mouse handlers created in
 * init share this instance's drag and restore fields and call findEdge, snapToEdge and onSnapEdge
 * to place the window against a screen edge or corner. Listeners follow showing and screen-list
 * changes, and schedulePosition merges moves into one runLater call.
 */
package unnamed

import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ReadOnlyBooleanWrapper
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.collections.ListChangeListener
import javafx.geometry.Dimension2D
import javafx.geometry.Insets
import javafx.geometry.Rectangle2D
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.input.KeyCombination
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import kotlin.math.max

/**
 * node goes just before the title box in either layout, and withSpacer adds a spacer after the
 * title; useNativeMaximize decides whether maximize state comes from the stage's maximized flag or
 * from the stage covering its screen.
 */
class CustomTitleBar(
    internal val stage: Stage,
    node: Node? = null,
    private val showMinimize: Boolean = true,
    withSpacer: Boolean = false,
    private val useNativeMaximize: Boolean = PlatformFlags.isNativeMaximizePlatform()
) : HBox(1.0) {

    /**
     * The window comes from the dialog pane's scene, so the pane must already be in a scene whose
     * window is a Stage or the cast throws; the title then follows the dialog's title, replacing
     * the binding to the stage title made in init.
     */
    constructor(dialog: Dialog<*>) : this(dialog.dialogPane.scene.window as Stage, withSpacer = false, showMinimize = false) {
        titleLabel.textProperty().bind(dialog.titleProperty())
    }

    private val titleLabel = SpacerFactory.styled(Label(), "text-muted") as Label

    /**
     * Drag and press state that the mouse handlers created in init read and write; this class
     * never touches these fields.
     */
    internal var dragStartX = 0.0
    internal var dragStartY = 0.0
    internal var pressed = false
    internal var dragged = false
    /**
     * Geometry saved just before a non-full-screen maximize; it stays 0 until the first one, which
     * is why restoreWindow checks SnapPoints.isSizeSet before reusing the position.
     */
    internal var restoreX = 0.0
    internal var restoreY = 0.0
    internal var restoreWidth = 0.0
    internal var restoreHeight = 0.0
    internal var dragOffset = 0.0

    private val snapEnabled: BooleanProperty = SimpleBooleanProperty(true)
    /**
     * Distances from the visual bounds used by findEdge: within edgeSize of a side counts as that
     * side, and within cornerSize of two sides counts as the corner.
     */
    private val edgeSize: DoubleProperty = SimpleDoubleProperty(25.0)
    private val cornerSize: DoubleProperty = SimpleDoubleProperty(50.0)
    private val maximizable: BooleanProperty = SimpleBooleanProperty(true)
    private val draggable: BooleanProperty  = SimpleBooleanProperty(true)
    private val resizable: BooleanProperty = SimpleBooleanProperty(true)

    /**
     * Set only by side and corner snaps in onSnapEdge; TOP and BOTTOM maximize instead and leave
     * it unchanged.
     */
    private val snapped = ReadOnlyBooleanWrapper(false)
    /**
     * getEdges hands out this same set, not a copy; it starts with BOTTOM only.
     */
    private val snapEdges = hashSetOf(SnapEdge.BOTTOM)

    /**
     * Null while snapping is switched off; the snapEnabled listener creates or disposes it.
     */
    internal var snapWindow: SnapHint?
    private var maximizedBySnap = false
    internal val maximizeButton: Button
    internal val useFullScreen = PlatformFlags.isFullScreenPlatform()
    /**
     * The work is deferred with runLater rather than run inside the list-change callback.
     */
    private val screenListener = ListChangeListener<Screen> {
        Platform.runLater { ensureStageVisible(stage) }
    }
    /**
     * Tracks registration so updateScreenListener never adds screenListener twice or removes it
     * when it is absent.
     */
    private var screenListening = false
    private var pendingX = 0.0
    private var pendingY = 0.0
    /**
     * pendingX and pendingY hold the latest requested position, and repositionPending is true
     * while one runLater is queued to apply it.
     */
    private var repositionPending = false

    init {
        titleLabel.textProperty().bind(stage.titleProperty())
        id = "title-bar"
        padding = Insets(4.0)
        styleClass.addAll("tool-bar", "window-toolbar")

        // Buttons
        val about = Button(null, IconLoader.load("icons/DbSchema16.png").toNode())
        about.id = "window-about"
        about.isFocusTraversable = false
        about.setOnAction {
            AboutDialog(about.scene.window)
                .showDialog()
        }
        // Full-screen platforms get icon nodes, others text or glyphs; maximize and close repeat
        // the same choice.
        val minimizeButton = if (useFullScreen) {
            Button(null, IconRegistry.minimizeIcon().toNode(IconName.minimize()))
        } else {
            Button("_")
        }
        minimizeButton.id = "window-minimize"
        minimizeButton.isFocusTraversable = false
        minimizeButton.setOnAction { stage.isIconified = true }

        val maximizeIcon = if (useFullScreen) {
            IconRegistry.maximizeIcon().toNode(IconName.maximize())
        } else {
            IconRegistry.maximizeGlyph().toNode()
        }
        maximizeButton = Button(null, maximizeIcon)
        maximizeButton.id = "window-maximize"
        maximizeButton.isFocusTraversable = false
        maximizeButton.setOnAction { toggleMaximize() }

        val closeIcon = if (useFullScreen) {
            IconRegistry.closeIcon().toNode(IconName.close())
        } else {
            IconRegistry.closeGlyph().toNode()
        }
        val closeButton = Button(null, closeIcon).apply {
            id = "window-close"
            // Fires a close request instead of hiding the stage, so close-request handlers on the
            // stage still run and can consume it.
            setOnAction { stage.fireEvent(WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)) }
            isFocusTraversable = false
        }

        // The title box takes all spare width, so the minWidth setting below stops the buttons
        // from being squeezed under their preferred width.
        val box = CenteredLabelBox(titleLabel).also { HBox.setHgrow(it, Priority.ALWAYS) }

        listOf(about, minimizeButton, maximizeButton, closeButton).forEach {
            it.minWidth = Region.USE_PREF_SIZE
        }

        // Full-screen layout puts the window buttons first with close leftmost; the other layout
        // starts with about and ends with minimize, maximize and close.
        if (useFullScreen) {
            children.add(closeButton)
            if (showMinimize) {
                children.add(minimizeButton)
            }
            children.add(maximizeButton)
            if (node != null) {
                children.add(node)
            }
            children.add(box)
            if (withSpacer) {
                children.add(SpacerFactory.create())
            }
        } else {
            children.add(about)
            if (node != null) {
                children.add(node)
            }
            children.add(box)
            if (withSpacer) {
                children.add(SpacerFactory.create())
            }
            if (showMinimize) {
                children.add(minimizeButton)
            }
            children.addAll(maximizeButton, closeButton)
        }

        // events
        onMouseClicked = TitleBarClickHandler(this)
        onMousePressed = SnapPressHandler(this)
        onMouseDragged = SnapDragHandler(this)
        onMouseReleased = SnapReleaseHandler(this)

        // NO_MATCH means no key combination leaves full screen, so leaving it is left to
        // toggleMaximize.
        if (useFullScreen) {
            stage.fullScreenExitHint = ""
            stage.fullScreenExitKeyCombination = KeyCombination.NO_MATCH
        }

        // initStyle throws once the stage has been shown, so the bar must be built before the
        // stage is first shown.
        stage.initStyle(StageStyle.UNDECORATED)

        // Inside apply, stage is the hint's own stage, which is made owned by the bar's stage.
        snapWindow = SnapHint().apply {
            stage.initOwner(this@CustomTitleBar.stage)
        }
        // Turning snapping on creates a hint only when none exists; turning it off disposes it and
        // clears the field, so any use of snapWindow must handle null.
        snapEnabled.addListener { _, _, newValue ->
            if (newValue && snapWindow == null) {
                snapWindow = SnapHint().apply { stage.initOwner(this@CustomTitleBar.stage) }
            } else if (!newValue) {
                snapWindow?.dispose()
                snapWindow = null
            }
        }

        // With native maximize the flag can change outside toggleMaximize, so the glyph follows
        // the property; the non-native path sets the glyph itself in maximizeOnScreen and
        // restoreWindow.
        if (useNativeMaximize && !useFullScreen) {
            stage.maximizedProperty().addListener { _, _, newValue ->
                maximizeButton.graphic = if (newValue) {
                    IconRegistry.restoreGlyph().toNode()
                } else {
                    IconRegistry.maximizeGlyph().toNode()
                }
            }
        }

        // Two-way sync between resizable and the stage; the equality check stops the two listeners
        // from setting each other back and forth.
        resizable.addListener { _, _, n -> stage.isResizable = n }
        stage.resizableProperty().addListener { _, _, isResizable ->
            if (resizable.get() != isResizable) {
                resizable.set(isResizable)
            }
        }
        // The screen listener is registered only while the stage is showing, and snapStageToScreen
        // is queued with runLater so it runs after this showing change has been processed.
        stage.showingProperty().addListener { _, _, showing ->
            updateScreenListener(showing)
            if (showing) {
                Platform.runLater { snapStageToScreen(stage) }
            }
        }
        // The listener only reports changes, so the current showing state is applied once here.
        updateScreenListener(stage.isShowing)
    }

    fun isSnapEnabled(): Boolean = snapEnabled.get()

    fun getEdgeSize(): Double = edgeSize.get()

    fun getCornerSize(): Double = cornerSize.get()

    fun isMaximizable(): Boolean = maximizable.get()

    fun isDraggable(): Boolean = draggable.get()

    fun isSnapped(): Boolean = snapped.get()

    fun getEdges():Set<SnapEdge> = snapEdges

    private fun updateScreenListener(listen: Boolean) {
        if (listen && !screenListening) {
            Screen.getScreens().addListener(screenListener)
        } else if (!listen && screenListening) {
            Screen.getScreens().removeListener(screenListener)
        }
        screenListening = listen
    }

    /**
     * Merges rapid moves: a call made while a task is queued only overwrites the pending pair, and
     * the queued task applies the latest one. Example: calls with x 10, 20 and 30 before the FX
     * thread runs give a single move to x 30.
     */
    internal fun schedulePosition(x: Double, y: Double) {
        pendingX = x
        pendingY = y
        if (repositionPending) {
            return
        }
        repositionPending = true
        Platform.runLater {
            stage.x = pendingX
            stage.y = pendingY
            repositionPending = false
        }
    }

    /**
     * On the full-screen path this only flips full screen and leaves the restore fields alone;
     * otherwise the current geometry is saved before maximizing so restoreWindow can return to it.
     */
    internal fun toggleMaximize() {
        if (useFullScreen) {
            stage.isFullScreen = !stage.isFullScreen
        } else {
            if (isMaximized()) {
                restoreWindow()
            } else {
                restoreX = stage.x
                restoreY = stage.y
                restoreWidth = stage.width
                restoreHeight = stage.height
                maximizeOnScreen(getScreenForStage(stage))
            }
        }
    }

    /**
     * Without the native flag, maximized means the stage fills its screen as judged by
     * isStageFillingScreen.
     */
    internal fun isMaximized(): Boolean {
        return if (useNativeMaximize) {
            stage.isMaximized
        } else {
            isStageFillingScreen(stage)
        }
    }

    /**
     * The non-native path uses the visual bounds, which leave out areas such as task bars, instead
     * of the full screen bounds.
     */
    private fun maximizeOnScreen(screen: Screen) {
        if (useNativeMaximize) {
            stage.isMaximized = true
            return
        }
        val visual = screen.visualBounds
        stage.x = visual.minX
        stage.y = visual.minY
        stage.width = visual.width
        stage.height = visual.height
        if (!useFullScreen) {
            maximizeButton.graphic = IconRegistry.restoreGlyph().toNode()
        }
    }

    /**
     * The size comes from computeRestoreSize; the position is the saved one clamped onto the
     * stage's current screen, or centred when no size was saved.
     */
    private fun restoreWindow() {
        if (useNativeMaximize) {
            stage.isMaximized = false
            return
        }
        val screen = getScreenForStage(stage)
        val visual = screen.visualBounds
        val size = computeRestoreSize()
        stage.width = size.width
        stage.height = size.height

        if (SnapPoints.isSizeSet(restoreWidth, restoreHeight)) {
            // coerceAtLeast keeps the upper limit from dropping below minX when the window is
            // wider than the screen, because coerceIn throws on an empty range. Example: visual
            // 0..1920 and width 800 clamp a restoreX of 1500 to 1120.
            stage.x = restoreX.coerceIn(visual.minX, (visual.maxX - size.width).coerceAtLeast(visual.minX))
            stage.y = restoreY.coerceIn(visual.minY, (visual.maxY - size.height).coerceAtLeast(visual.minY))
        } else {
            // Centring example: minX 0, visual width 1920 and width 800 give x 560.
            stage.x = visual.minX + (visual.width - size.width) / 2
            stage.y = visual.minY + (visual.height - size.height) / 2
        }
        if (!useFullScreen) {
            maximizeButton.graphic = IconRegistry.maximizeGlyph().toNode()
        }
    }

    /**
     * Only the size changes here; positioning is left to the caller, as the double-click handler
     * does right after.
     */
    internal fun unsnapToRestoreSize() {
        snapped.set(false)
        if (useNativeMaximize) {
            stage.isMaximized = false
        }
        val size = computeRestoreSize()
        stage.width = size.width
        stage.height = size.height
    }

    /**
     * Uses the visual bounds of the screen the stage is on now, not of the screen where the size
     * was saved.
     */
    internal fun computeRestoreSize(): Dimension2D {
        val screen = getScreenForStage(stage)
        val visual = screen.visualBounds
        return SnapPoints.clampSize(restoreWidth, restoreHeight, visual)
    }

    /**
     * TOP and BOTTOM maximize the window; any other edge copies the hint stage's geometry, so
     * snapToEdge must already have placed the hint for this edge.
     */
    internal fun onSnapEdge(edge: SnapEdge, hint: SnapHint, screen: Screen) {
        if (edge == SnapEdge.TOP || edge == SnapEdge.BOTTOM) {
            maximizedBySnap = true
            maximizeOnScreen(screen)
        } else {
            stage.x = hint.stage.x
            stage.y = hint.stage.y
            stage.width = hint.stage.width
            stage.height = hint.stage.height
            snapped.set(true)
        }
    }

    /**
     * Corners are tested before sides and use the larger cornerSize. Example with bounds 0..1920
     * by 0..1080 and default sizes: (1900, 10) is TOP_RIGHT, (1900, 500) is RIGHT, and (1880, 500)
     * is null, being 40 from the right side.
     */
    internal fun findEdge(x: Double, y: Double, bounds: Rectangle2D): SnapEdge? {
        val s = getEdgeSize()
        val c = getCornerSize()
        return when {
            y <= bounds.minY + c && x >= bounds.maxX - c -> SnapEdge.TOP_RIGHT
            y <= bounds.minY + c && x <= bounds.minX + c -> SnapEdge.TOP_LEFT
            y >= bounds.maxY - c && x >= bounds.maxX - c -> SnapEdge.BOTTOM_RIGHT
            y >= bounds.maxY - c && x <= bounds.minX + c -> SnapEdge.BOTTOM_LEFT
            x >= bounds.maxX - s -> SnapEdge.RIGHT
            x <= bounds.minX + s -> SnapEdge.LEFT
            y <= bounds.minY + s -> SnapEdge.TOP
            y >= bounds.maxY - s -> SnapEdge.BOTTOM
            else -> null
        }
    }

    /**
     * Writes target geometry into the hint's stage: corners get a quarter of the bounds, sides a
     * full-height strip of half the width, and TOP and BOTTOM the whole bounds.
     */
    internal fun snapToEdge(hint: SnapHint, edge: SnapEdge, bounds: Rectangle2D) {
        when (edge) {
            SnapEdge.TOP_RIGHT -> {
                hint.stage.x = bounds.minX + bounds.width / 2
                hint.stage.y = bounds.minY
                hint.stage.width = bounds.width / 2
                hint.stage.height = bounds.height / 2
            }
            SnapEdge.TOP_LEFT -> {
                hint.stage.x = bounds.minX
                hint.stage.y = bounds.minY
                hint.stage.width = bounds.width / 2
                hint.stage.height = bounds.height / 2
            }
            SnapEdge.BOTTOM_RIGHT -> {
                hint.stage.x = bounds.minX + bounds.width / 2
                hint.stage.y = bounds.maxY - bounds.height / 2
                hint.stage.width = bounds.width / 2
                hint.stage.height = bounds.height / 2
            }
            SnapEdge.BOTTOM_LEFT -> {
                hint.stage.x = bounds.minX
                hint.stage.y = bounds.maxY - bounds.height / 2
                hint.stage.width = bounds.width / 2
                hint.stage.height = bounds.height / 2
            }
            SnapEdge.RIGHT -> {
                hint.stage.y = bounds.minY
                hint.stage.height = bounds.height
                // The width is never under 100; with a bounds width of 1920 it is 960, and x is
                // set after the width so the strip ends exactly at maxX.
                hint.stage.width = max(bounds.width / 2, 100.0)
                hint.stage.x = bounds.maxX - hint.stage.width
            }
            SnapEdge.LEFT -> {
                hint.stage.y = bounds.minY
                hint.stage.height = bounds.height
                hint.stage.x = bounds.minX
                hint.stage.width = max(bounds.width / 2, 100.0)
            }
            SnapEdge.TOP, SnapEdge.BOTTOM -> {
                hint.stage.x = bounds.minX
                hint.stage.y = bounds.minY
                hint.stage.width = bounds.width
                hint.stage.height = bounds.height
            }
        }
    }

}
