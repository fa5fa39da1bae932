package unnamed

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Builds [XmlElement]s from SAX events and hands each to [onElement] once it ends, so elements
 * come in completion order: children before their parent.
 */
class XmlContentDelegate(private val onElement: (XmlElement) -> Unit) : DefaultHandler() {
    private val open = ArrayDeque<XmlElement>()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // Attributes are keyed by qualified name. Null attributes give an empty map.
        val values = (0 until (attributes?.length ?: 0)).associate { attributes!!.getQName(it) to attributes.getValue(it) }
        // The qualified name is preferred. The local name is used only when the qualified name is
        // null or empty.
        val element = XmlElement(qName.takeUnless { it.isNullOrEmpty() } ?: localName.orEmpty(), values)
        open.addLast(element)
    }

    override fun characters(ch: CharArray?, start: Int, length: Int) {
        // SAX may deliver an element's text in several calls, so the chunks are appended. Text
        // outside any open element is dropped.
        open.lastOrNull()?.content?.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // SAX calls endElement once for each startElement, so the deque top is the element that
        // ends.
        onElement(open.removeLast())
    }
}
