package unnamed

/** What the sources pane is opened for: one node ([SingleUnitStep]) or the chain of open source dialogs ([MultiUnitStep]). */
sealed interface ResolveStep
