package unnamed

/** An element read from XML: its name, its attributes and its text. */
class XmlElement(val name: String, val attributes: Map<String, String>) {
    /**
     * Only this element's own character data is kept, not the text of its children.
     */
    internal val content = StringBuilder()

    /** The element's own text, trimmed. */
    val text: String get() = content.toString().trim()
}
