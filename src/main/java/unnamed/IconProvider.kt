package unnamed

/** The icons of the program, by what they stand for. */
object IconProvider {
    /**
     * Each call makes a new icon, so nodes are never shared between places.
     */
    fun icon() = DashboardIcon("pane")
    fun variablesIcon() = DashboardIcon("variables")
    fun plainIcon() = DashboardIcon("plain")
    fun textIcon() = DashboardIcon("text")
    fun numberIcon() = DashboardIcon("number")
    fun dateIcon() = DashboardIcon("date")
    fun booleanIcon() = DashboardIcon("boolean")
    fun listIcon() = DashboardIcon("list")
    fun columnIcon() = DashboardIcon("column")
    fun tableIcon() = DashboardIcon("table")
    fun chartIcon() = DashboardIcon("chart")
    fun scriptIcon() = DashboardIcon("script")
    fun minimizeIcon() = DashboardIcon("minimize")
    fun maximizeIcon() = DashboardIcon("maximize")
    fun closeIcon() = DashboardIcon("close")
    /**
     * Glyph icons draw their character in a label instead of an empty region.
     */
    fun maximizeGlyph() = DashboardIcon("maximize-glyph", "\u25A1")
    fun restoreGlyph() = DashboardIcon("restore-glyph", "\u2750")
    fun closeGlyph() = DashboardIcon("close-glyph", "\u2715")

    /** The icon stored under [path]; its name is the file's base name. */
    fun load(path: String) = DashboardIcon(path.substringAfterLast('/').substringBefore('.'))
}
