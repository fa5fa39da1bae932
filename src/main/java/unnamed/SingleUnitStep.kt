package unnamed

/** Ein Schritt, der genau einen Knoten betrifft. */
class SingleUnitStep(val unit : ChartModel) : ResolveStep
