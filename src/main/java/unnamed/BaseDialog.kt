package unnamed

import javafx.scene.control.ButtonType
import javafx.scene.layout.Region
import javafx.stage.Window
import javafx.util.Callback

/** A dialog whose result is the button that closed it. */
abstract class BaseDialog(owner: Window?) : BaseDialog2<ButtonType>(owner, dialogIdFor(owner)) {

    constructor(host: WorkspaceHost) : this(DialogUtil.ownerOf(host))

    init {
        // This replaces BaseDialog2's converter, so every button, Cancel included, becomes the
        // result instead of null.
        resultConverter = Callback { button -> button }
    }

    companion object {
        /** Keeps [region] at [width] at most, preferring that width. */
        fun applyWidth(region: Region, width: Double) {
            region.prefWidth = width
            region.maxWidth = width
        }
    }
}
