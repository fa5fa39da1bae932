package unnamed

/**
 * Pairs a NodeKind with an optional name; name may be null.
 */
internal class NamedTarget(val target: NodeKind, val name: String?)
