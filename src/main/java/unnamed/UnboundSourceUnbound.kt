package unnamed

/** The ancestor source [ref] that holds the column cannot run itself, for the reason [inner]. */
class UnboundSourceUnbound(val ref: DataSource, val inner: NamedSource) : Marker
