package unnamed

/** The builder source depicts no table yet. */
object BuilderEmpty : ChangeEvent
