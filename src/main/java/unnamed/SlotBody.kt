/*
 * Another name for SlotMultiplicity.
 */
package unnamed

typealias SlotBody = SlotMultiplicity
