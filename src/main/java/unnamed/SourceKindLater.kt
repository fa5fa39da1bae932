package unnamed

/** The source's text is a `%` line of a kind that no tile draws. */
class SourceKindLater(val kind: BindingTarget) : ChangeEvent
