package unnamed

/** Why a tile shows no data. */
sealed interface ChangeEvent

/** The node has no data source. */
object NoSourceState : ChangeEvent

/** The source's text is a `%` line of a kind that no tile draws. */
class SourceKindLater(val kind: BindingTarget) : ChangeEvent

/** The builder source depicts no table yet. */
object BuilderEmpty : ChangeEvent

/** The source [query] has no text to run. */
class NoQuery(val query: DataSource) : ChangeEvent

/** A placeholder of the source cannot be bound. */
class SourceWrapper(val source: NamedSource) : ChangeEvent

/** The source's text is refused. */
object SourceRefused : ChangeEvent

/** The query failed, or no connection could be opened. */
class SourceFailed(val cause: Throwable) : ChangeEvent
