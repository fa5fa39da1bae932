package unnamed

/** Why a tile shows no data. */
sealed interface ChangeEvent
