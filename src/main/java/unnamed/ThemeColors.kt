/*
 * Groups fourteen JavaFX colors and one border style string into a palette, with two fixed presets
 * held in the companion object. The class is private at top level, so only code in this same file
 * can construct or read it. Each value is immutable after construction, and borderColor is the
 * only nullable field.
 */
package unnamed

import javafx.scene.paint.Color

/**
 * Theme color palette.
 */
private class ThemeColors(
    val primaryColor: Color,
    val secondaryColor: Color,
    val backgroundColor: Color,
    val surfaceColor: Color,
    val borderColor: Color?,
    val mutedTextColor: Color,
    val successColor: Color,
    val highlightColor: Color,
    val selectionColor: Color,
    val stripeColor: Color,
    val gridColor: Color,
    val headerColor: Color,
    val hoverColor: Color,
    val tooltipColor: Color,
    val borderStyle: String,
) {
    /**
     * Both presets are built once, when the companion is first initialized; Color.web parses each
     * hex string and throws IllegalArgumentException on a malformed one. The light preset leaves
     * borderColor null with borderStyle "none", while the dark preset sets both, and in each
     * preset stripeColor equals gridColor.
     */
    companion object {
        /**
         * Light theme palette.
         */
        val lightTheme: ThemeColors = ThemeColors(
            primaryColor = Color.web("#c49870"),
            secondaryColor = Color.web("#d4aa80"),
            backgroundColor = Color.web("#eef2f7"),
            surfaceColor = Color.web("#eef2f7"),
            borderColor = null,
            mutedTextColor = Color.web("#6c6c70"),
            successColor = Color.web("#f4eede"),
            highlightColor = Color.web("#aed7e2"),
            selectionColor = Color.web("#4e8f4a"),
            stripeColor = Color.web("#dde6f5"),
            gridColor = Color.web("#dde6f5"),
            headerColor = Color.web("#2f3b4f"),
            hoverColor = Color.web("#6a7a95"),
            tooltipColor = Color.web("#4c5d78"),
            borderStyle = "none"
        )

        /**
         * Dark theme palette.
         */
        val darkTheme: ThemeColors = ThemeColors(
            primaryColor = Color.web("#de6d6d"),
            secondaryColor = Color.web("#dda0a0"),
            backgroundColor = Color.web("#2b2d32"),
            surfaceColor = Color.web("#2b2b2b"),
            borderColor = Color.web("#eeb5b5"),
            mutedTextColor = Color.web("#8f8585"),
            successColor = Color.web("#282f37"),
            highlightColor = Color.web("#636872"),
            selectionColor = Color.web("#6c4c4c"),
            stripeColor = Color.web("#353941"),
            gridColor = Color.web("#353941"),
            headerColor = Color.web("#cdd6e3"),
            hoverColor = Color.web("#8493ab"),
            tooltipColor = Color.web("#93a5bf"),
            borderStyle = "#444444"
        )
    }
}
