package unnamed

import javafx.scene.control.TextArea

/** Styles the query editors. */
object EditorStyler {
    /** Sets [editor] in a monospace font; the kind of database [dbId] changes nothing more. */
    fun style(editor: TextArea, dbId: String) {
        // Replaces any inline style the editor had before.
        editor.style = "-fx-font-family: monospace;"
    }
}
