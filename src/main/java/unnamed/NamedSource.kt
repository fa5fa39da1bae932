package unnamed

/** The placeholder {{[name]}} cannot be bound; [target] says why. */
class NamedSource(val name: String, val target: Marker) : QueryOutcome
