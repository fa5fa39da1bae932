package unnamed

import java.awt.Color

/**
 * A graphic paired with a tint color.
 *
 * @property layer graphic to tint
 * @property tint color used for the tint
 * @property offset offset value, 0.0 by default
 */
class LayerTint(
    val layer: IconGraphic,
    val tint: Color,
    val offset: Double = 0.0,
)
