package unnamed

import javafx.beans.binding.Bindings
import javafx.beans.binding.BooleanBinding
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.TextArea
import javafx.scene.control.TextInputDialog
import javafx.scene.control.ToggleButton
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCombination
import javafx.stage.Window
import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle
import kotlin.reflect.KClass

/**
 * The texts of a class, read from `unnamed/<Class>.properties` as `<key>.text` (with
 * `<key>.tooltip` and `<key>.accelerator` where used), and the controls built from them. A key the
 * class does not hold is read from `unnamed/LocalizedMessage.properties`, the messages that every
 * class shows. Arguments are put in by [MessageFormat]. Controls named after a method of [owner] call that method; the
 * method's [EnabledBy] flag enables them.
 */
class LocalizedStrings(type: KClass<*>, private val owner: Any) {

    /**
     * The class's own bundle comes first, then the shared messages; a bundle that cannot be found
     * is dropped.
     */
    private val bundles: List<ResourceBundle> = listOfNotNull(bundleOf(type.java.name), bundleOf(LocalizedMessage::class.java.name))

    /**
     * Flags by name; a control finds its flag through the value of its method's EnabledBy.
     */
    private val flags = mutableMapOf<String, BooleanBinding>()

    /** The text under [key], with [args] put in; the key itself when there is no such text. */
    fun text(key: String, vararg args: Any?): String {
        // A missing key gives the key itself, so the gap shows on screen instead of failing.
        val pattern = find(key) ?: return key
        // Without arguments the pattern skips MessageFormat, so single quotes and braces stay as
        // written.
        return if (args.isEmpty()) pattern else MessageFormat.format(pattern, *args)
    }

    fun getString(key: String, vararg args: Any?): String = text(key, *args)

    fun format(key: String, vararg args: Any?): String = text(key, *args)

    /**
     * The first bundle that holds the key wins, so a class's own text overrides the shared one.
     */
    private fun find(key: String): String? = bundles.firstOrNull { it.containsKey(key) }?.getString(key)

    fun label(key: String, vararg args: Any?): Label = Label(text("$key.text", *args)).apply {
        // The id is the bare key, without the .text suffix.
        id = key
        find("$key.tooltip")?.let { tooltip = Tooltip(it) }
    }

    /** A label for [node]: its mnemonic moves the focus to the node. */
    fun labelFor(key: String, node: Node): Label = label(key).apply {
        // An underscore in the text marks the mnemonic key.
        isMnemonicParsing = true
        labelFor = node
    }

    fun label(key: String, node: Node): Label = labelFor(key, node)

    fun withLabel(key: String, node: Node): Label = labelFor(key, node)

    fun labeled(key: String, node: Node): Label = labelFor(key, node)

    /** A button; without [handler] it calls the owner's method named [key]. */
    fun button(key: String, handler: (() -> Unit)? = null): Button = Button(text("$key.text")).apply {
        id = key
        find("$key.tooltip")?.let { tooltip = Tooltip(it) }
        // Without a handler the owner's public no-argument method named [key] is called by
        // reflection; a click throws if there is none.
        setOnAction { (handler ?: { invokeOwner(key) }).invoke() }
        // Only buttons that call an owner method follow a flag; a button with its own handler
        // stays enabled.
        if (handler == null) enabledBy(key)?.let { disableProperty().bind(it.not()) }
    }

    /** A large button with its text under its graphic, as the quick menu shows them. */
    fun tileButton(key: String, handler: () -> Unit): Button = button(key, handler).apply {
        styleClass += "dashboard-tile-button"
        // The maximum width lets the tile fill the width it is given.
        maxWidth = Double.MAX_VALUE
    }

    fun toggle(key: String, selected: Boolean, disabled: Boolean): ToggleButton = ToggleButton(text("$key.text")).apply {
        id = key
        isSelected = selected
        isDisable = disabled
    }

    fun checkBox(key: String, selected: Boolean): CheckBox = CheckBox(text("$key.text")).apply {
        id = key
        isSelected = selected
    }

    fun menu(key: String): Menu = Menu(text("$key.text")).apply { id = key }

    fun menuItem(key: String, handler: () -> Unit): MenuItem = MenuItem(text("$key.text")).apply {
        id = key
        setOnAction { handler() }
    }

    /** A menu item per method of the owner, named after it and enabled by its [EnabledBy] flag. */
    fun menuItems(vararg methods: String): List<MenuItem> = methods.map { method ->
        menuItem(method) { invokeOwner(method) }.apply {
            find("$method.accelerator")?.let { accelerator = KeyCombination.valueOf(it) }
            enabledBy(method)?.let { disableProperty().bind(it.not()) }
        }
    }

    /** An action for the dialog's accelerators. */
    fun action(key: String, handler: () -> Unit): org.controlsfx.control.action.Action =
        org.controlsfx.control.action.Action(text("$key.text")) { handler() }.apply {
            find("$key.accelerator")?.let { accelerator = KeyCombination.valueOf(it) }
        }

    /** A condition under [name] for the controls whose method names it; see [refreshFlags]. */
    fun flag(name: String, condition: () -> Boolean): BooleanBinding =
        Bindings.createBooleanBinding({ condition() }).also { flags[name] = it }

    /** Evaluates every flag again. */
    fun refreshFlags() = flags.values.forEach { it.invalidate() }

    /** Calls the owner's `reset` method, if it has one, and evaluates the flags again. */
    fun reset() {
        // Any public no-argument reset, inherited ones too; without one only the flags are
        // evaluated again.
        owner.javaClass.methods.firstOrNull { it.name == "reset" && it.parameterCount == 0 }?.invoke(owner)
        refreshFlags()
    }

    /** Asks to confirm the text under [key]; true for OK. */
    fun confirm(scene: Scene?, key: String, type: AlertType, vararg args: Any?): Boolean {
        val alert = Alert(type, text("$key.text", *args), ButtonType.OK, ButtonType.CANCEL)
        alert.headerText = null
        scene?.window?.let { alert.initOwner(it) }
        DialogUtil.fitWhenShown(alert)
        // Closing the dialog without a choice counts as not confirmed.
        return alert.showAndWait().orElse(null) == ButtonType.OK
    }

    /** Asks to confirm [message]; the confirming button reads [okText]. */
    fun confirm(scene: Scene?, message: String, okText: String): Boolean {
        val ok = ButtonType(okText, ButtonBar.ButtonData.OK_DONE)
        val alert = Alert(AlertType.CONFIRMATION, message, ok, ButtonType.CANCEL)
        alert.headerText = null
        scene?.window?.let { alert.initOwner(it) }
        DialogUtil.fitWhenShown(alert)
        // Compared with this very button, since it is not one of the standard button types.
        return alert.showAndWait().orElse(null) == ok
    }

    /** Asks for a text, offering [initial]; null when cancelled. */
    fun askText(scene: Scene?, key: String, initial: String): String? {
        val dialog = TextInputDialog(initial)
        dialog.title = text("$key.text")
        dialog.headerText = text("$key.text")
        scene?.window?.let { dialog.initOwner(it) }
        DialogUtil.fitWhenShown(dialog)
        // Cancel gives null; OK with the field cleared gives an empty string.
        return dialog.showAndWait().orElse(null)
    }

    fun showError(scene: Scene?, message: String) = showError(this, scene?.window, message, null)

    private fun invokeOwner(method: String) {
        owner.javaClass.getMethod(method).invoke(owner)
    }

    private fun enabledBy(method: String): BooleanBinding? = try {
        // A method without EnabledBy, a flag name never registered, or no such method leaves the
        // control always enabled.
        owner.javaClass.getMethod(method).getAnnotation(EnabledBy::class.java)?.let { flags[it.value] }
    } catch (e: NoSuchMethodException) {
        null
    }

    companion object {
        private fun bundleOf(name: String): ResourceBundle? = try {
            ResourceBundle.getBundle(name)
        } catch (e: MissingResourceException) {
            null
        }

        /** Shows [message] as an error, with the text of [t] below it. */
        fun showError(strings: LocalizedStrings, owner: Window?, message: String, t: Throwable?) {
            val alert = Alert(AlertType.ERROR, message, ButtonType.OK)
            // text returns the key itself when no bundle has it, so that case falls back to
            // "Error".
            alert.title = strings.text("error.text").takeIf { it != "error.text" } ?: "Error"
            alert.headerText = null
            owner?.let { alert.initOwner(it) }
            DialogUtil.fitWhenShown(alert)
            if (t != null) {
                alert.dialogPane.expandableContent = TextArea(ThrowableText.describe(t)).apply { isEditable = false }
                // Expanded so the details show without another click.
                alert.dialogPane.isExpanded = true
            }
            alert.showAndWait()
        }
    }
}
