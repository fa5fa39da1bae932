/*
 * Centers a label between two spacers in a row whose preferred width is zero, so the label can
 * shrink and never forces its parent wider.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox

internal class CenteredLabelBox(label: Label) : HBox() {
            init {
                minWidth = 0.0
                label.minWidth = 0.0
                label.alignment = Pos.CENTER
                children.setAll(SpacerFactory.create(), label, SpacerFactory.create())
            }
            override fun computePrefWidth(height: Double): Double = 0.0
        }
