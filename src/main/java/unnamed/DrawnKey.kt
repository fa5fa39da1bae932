package unnamed

/**
 * Cache key of a drawn node: its id and the table copy it is drawn in
 * (null for the original drawing).
 */
data class DrawnKey(val nodeId: String, val copy: BiTableCopy?)
