package unnamed

/**
 * Pairs a NodeKind with an optional message; message may be null.
 */
internal class NamedTarget(val state: NodeKind, val message: String?)
