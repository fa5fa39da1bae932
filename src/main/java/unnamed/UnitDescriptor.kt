/*
 * Pairs an optional unit with a label showing the name, then the description when present.
 */
package unnamed

import com.wisecoders.dbschema.diagram.model.AbstractUnit

class UnitDescriptor(val unit: AbstractUnit?, val name: String, val description: String?) {
    override fun toString(): String = if (description == null) name else "$name $description"
}
