package unnamed

import javafx.scene.layout.Region

/**
 * Sets only the preferred size; the minimum and maximum stay as they were.
 */
object PaneSizing {
    /** Gives [region] the preferred size [width] x [height]. */
    fun fit(region: Region, width: Double, height: Double) = region.setPrefSize(width, height)
}
