package unnamed

import javafx.scene.control.TextArea

/** The editor of a query text in [language]. */
class SqlEditor(val language: LanguageKind) : TextArea()
