/*
 * Makes SlotType a second name for the enum SlotKind, not a new type.
 */
package unnamed

typealias SlotType = SlotKind
