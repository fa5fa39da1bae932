package unnamed

/** Whether a slot takes one entry or many. */
enum class SlotMultiplicity { ONE, MANY }
