package com.wisecoders.dbschema.diagram.model

/**
 * The units of one kind under a parent, in the order they were added.
 */
class Folder<T : AbstractUnit> : Iterable<T> {
    private val units = mutableListOf<T>()

    /**
     * Names are not checked on add, so two units may share one. getByName then returns the first.
     */
    fun add(unit: T): T = unit.also { units += it }

    /** The unit with exactly this name, else the first whose name matches ignoring case. */
    fun getByName(name: String): T? =
        units.firstOrNull { it.name == name } ?: units.firstOrNull { it.name.equals(name, ignoreCase = true) }

    override fun iterator(): Iterator<T> = units.iterator()
}
