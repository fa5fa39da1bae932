package unnamed

/**
 * The flag applies to node; rest holds the flags of the other sources in this step.
 */
class MultiUnitStep(val node : DataSource, private val flag : Boolean, private val rest : List<NodeFlag>) : ResolveStep {
    /** Alle Datenquellen dieses Schritts, die eigene zuerst. */
    val nodes : List<NodeFlag>
        get() = listOf(NodeFlag(node, flag)) + rest
}
