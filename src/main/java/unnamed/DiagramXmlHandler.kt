/*
 * Turns SAX parsing of diagram XML into a stream of mapped elements. Each ContentHandler callback
 * it overrides is passed to an XmlContentDelegate, which produces XmlElement values. Each of those
 * is mapped against the diagram with DiagramXmlMapper and handed to onElement. The handler keeps
 * no state of its own, so how elements are built from events rests with the delegate.
 */
package unnamed

import com.wisecoders.dbschema.schema.Diagram
import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

/**
 * A SAX [ContentHandler] that maps each element read against [diagram]
 * with [DiagramXmlMapper] and hands the result to `onElement`.
 */
class DiagramXmlHandler(
    diagram: Diagram,
    onElement: (DiagramXmlMapper) -> Unit,
) : ContentHandler {

    /**
     * The mapping runs inside the delegate's callback, so onElement fires during parsing, once per
     * element the delegate yields, always against the constructor's diagram.
     */
    private val delegate = XmlContentDelegate { element: XmlElement ->
        onElement(DiagramXmlMapper.map(element, diagram))
    }

    /**
     * Each override passes its arguments through unchanged, so the delegate sees the exact event
     * sequence, in order, that the parser emits.
     */
    override fun setDocumentLocator(locator: Locator?) = delegate.setDocumentLocator(locator)
    override fun startDocument() = delegate.startDocument()
    override fun endDocument() = delegate.endDocument()
    override fun startPrefixMapping(prefix: String?, uri: String?) =
        delegate.startPrefixMapping(prefix, uri)
    override fun endPrefixMapping(prefix: String?) = delegate.endPrefixMapping(prefix)
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) =
        delegate.startElement(uri, localName, qName, attributes)
    override fun endElement(uri: String?, localName: String?, qName: String?) =
        delegate.endElement(uri, localName, qName)
    override fun characters(ch: CharArray?, start: Int, length: Int) =
        delegate.characters(ch, start, length)
    override fun ignorableWhitespace(ch: CharArray?, start: Int, length: Int) =
        delegate.ignorableWhitespace(ch, start, length)
    override fun processingInstruction(target: String?, data: String?) =
        delegate.processingInstruction(target, data)
    override fun skippedEntity(name: String?) = delegate.skippedEntity(name)

    companion object
}
