package unnamed

import javafx.scene.control.TextArea

/** The editor of a query text in [language]. */
class SqlEditor(val language: LanguageKind) : TextArea()

/** Styles the query editors. */
object EditorStyler {
    /** Sets [editor] in a monospace font; the kind of database [dbId] changes nothing more. */
    fun style(editor: TextArea, dbId: String) {
        editor.style = "-fx-font-family: monospace;"
    }
}

/** Saves an edited source: its query [text] when given, and its [rowLimit]. */
fun saveSource(source: DataSource, text: String? = null, rowLimit: Int) {
    if (text != null) source.text = text
    source.rowLimit = rowLimit
}
