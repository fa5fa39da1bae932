/*
 * Lets slot code call PropertySpec by the name SlotSpec; both are one type.
 */
package unnamed

typealias SlotSpec = PropertySpec
