package unnamed

/** What resolving a source's text gives: a statement to run, a refused text, or an unbound placeholder. */
sealed interface QueryOutcome

/** The placeholder {{[name]}} cannot be bound; [target] says why. */
class NamedSource(val name: String, val target: Marker) : QueryOutcome

/** The text is refused: it is a `%` line that no run takes. */
object TextItem : QueryOutcome

/** The statement with its placeholders bound, and the bound values by placeholder name. */
data class RequestWithRows(val request: PostQuerySpec, val rows: List<Pair<String, Any?>>) : QueryOutcome

/** SQL whose `?` parameters take [parameters], in order. */
data class PostQuerySpec(val sql: String, val parameters: List<Any?> = emptyList())

/** Why a placeholder is unbound. */
sealed interface Marker

/** No variable in scope and no column of an ancestor source has the name. */
object UnboundNotHeld : Marker

/** The column has a type that no parameter takes. */
class UnboundTypeNotBound(val type: com.wisecoders.dbschema.schema.ValueType) : Marker

/** The ancestor source [node] that holds the column failed to run. */
class LeafNode(val node: DataSource) : Marker

/** The ancestor source [ref] that holds the column cannot run itself, for the reason [inner]. */
class UnboundSourceUnbound(val ref: DataSource, val inner: NamedSource) : Marker

/** A source's result: nothing yet or failed, unbound, or its columns with the values of its first row. */
sealed interface LoadResult

object NoneResult : LoadResult

class UnboundResult(val binding: NamedSource) : LoadResult

class ResolvedColumns(val columns: ColumnList) : LoadResult

/** A resolution of [source]'s text: its [binding] and the results of the sources it read. */
class ResolvedQuery(val binding: QueryOutcome, val source: DataSource, val loaded: Map<DataSource, LoadResult>) {

    /** The source whose column supplied the placeholder [name], if a source did. */
    fun sourceFor(name: String): DataSource? = loaded.entries.firstOrNull { (_, result) ->
        result is ResolvedColumns && result.columns.find(name) != null
    }?.key
}

/** The outcome of running a statement. */
sealed interface ResolveOutcome

class OutcomeFound(val payload: Payload) : ResolveOutcome

class OutcomeMissing(val error: Throwable) : ResolveOutcome

/** A statement that [source] runs, with its row cap. */
class QueryRequest(val source: DataSource, val spec: PostQuerySpec, val maxRows: Int)

typealias ColumnDef = NamedValueType
