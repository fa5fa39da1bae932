package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractTable
import com.wisecoders.dbschema.diagram.model.AbstractUnit
import com.wisecoders.dbschema.diagram.model.Callout
import com.wisecoders.dbschema.diagram.model.Depict
import com.wisecoders.dbschema.diagram.model.Frame
import com.wisecoders.dbschema.diagram.model.Shape
import com.wisecoders.dbschema.schema.Diagram
import com.wisecoders.dbschema.schema.Project

/**
 * One element of a diagram file mapped against [diagram]: a depict, callout or shape element
 * becomes the [unit] it describes, added to the diagram at the absolute position its x and y give.
 * Other elements map to no unit.
 */
class DiagramXmlMapper(val element: XmlElement, val diagram: Diagram) {

    /**
     * A name KindLookup does not match gives a null kind, and so no unit.
     */
    val kind: ElementKind? = KindLookup.findByName(element.name)

    /**
     * Built in the constructor, so creating a mapper already adds the unit to the diagram; mapping
     * the same element twice adds it twice.
     */
    val unit: AbstractUnit? = when (kind) {
        ElementKind.DEPICT -> Depict(table(), position()).also { diagram.depicts += it }
        ElementKind.CALLOUT -> Callout(element.text, position()).also { diagram.callouts += it }
        ElementKind.SHAPE -> Shape(attribute("name"), Frame(position(), number("width"), number("height")))
            .also { diagram.shapes += it }
        null -> null
    }

    /**
     * getValue throws NoSuchElementException for a missing attribute. number() also throws
     * NumberFormatException for text that is no number.
     */
    private fun attribute(name: String): String = element.attributes.getValue(name)

    private fun number(name: String): Double = attribute(name).toDouble()

    private fun position(): DiagramPoint = DiagramPoint(number("x"), number("y"))

    /** The project table named by the element, in its `schema` when one is given. */
    private fun table(): AbstractTable {
        // Climbs the parents to the nearest Project; first() throws when there is none.
        val project = generateSequence(diagram.parent) { it.parent }.filterIsInstance<Project>().first()
        val name = attribute("name")
        val schema = element.attributes["schema"]
        // With a schema the lookup stays inside it. Without one, the first schema in project order
        // that holds the name wins.
        if (schema != null) return project.findSchema(schema).findTable(name)
        return project.schemas.firstNotNullOfOrNull { it.tables.getByName(name) }
            ?: throw notFoundError("table", name, "the project", project.schemas.flatMap { s -> s.tables.map { it.name } })
    }

    companion object {
        fun map(element: XmlElement, diagram: Diagram): DiagramXmlMapper = DiagramXmlMapper(element, diagram)
    }
}
