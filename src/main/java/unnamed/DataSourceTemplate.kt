package unnamed

/** The kinds of component that the toolbar and the quick menu insert, with the keys of their texts. */
enum class DataSourceTemplate(val buttonKey: String, val textKey: String) {
    /**
     * DragStartHandler puts the constant's name into the drag, so renaming an entry changes what a
     * drop receives.
     */
    PANE("insertPane", "pane"),
    TABLE("insertTable", "table"),
    CHART("insertChart", "chart"),
}
