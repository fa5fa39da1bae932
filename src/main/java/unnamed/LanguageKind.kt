package unnamed

/** The language a script is written in, by which it is shown and run. */
enum class LanguageKind { Markdown, Bash, PlainText, Json, JavaScript, XML, SQL, Groovy }
