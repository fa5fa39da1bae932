package unnamed

import javafx.scene.input.DataFormat

/**
 * The private constructor means no instance can be created from outside this class.
 */
class DragDropFormats private constructor() {

    /** Custom data format used to identify template drags. */
    val dataFormat: DataFormat
        get() = DashboardCanvas.dataFormat
}
