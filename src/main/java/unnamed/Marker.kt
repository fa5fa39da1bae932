package unnamed

/** Why a placeholder is unbound. */
sealed interface Marker
