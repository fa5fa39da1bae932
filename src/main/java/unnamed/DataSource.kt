package unnamed

/**
 * A data source of a dashboard: a named query text, SQL or a builder line, with the row limit its
 * runs keep to. A child source may name the columns of its ancestors as {{placeholders}}.
 */
class DataSource(
    val containerSpace: ContainerSpace,
    var name: String,
    val parent: DataSource?,
    var text: String,
) {
    val children: MutableList<DataSource> = mutableListOf()

    /**
     * Every source starts at DEFAULT_ROW_LIMIT (1000) until saveSource writes another limit.
     */
    var rowLimit: Int = DEFAULT_ROW_LIMIT

    /**
     * Stays null until effectiveBuilder is called; builderQuery never creates it.
     */
    private var builder: BuilderQuery? = null

    /** The kind of the text: a `%` line names its kind, any other text is SQL. */
    val bindingTarget: BindingTarget get() = SqlLineParser.parse(text)

    val title: String get() = name

    /** The query of a builder source, if one was built. */
    fun builderQuery(): BuilderQuery? = builder

    /** The query of a builder source, created empty under [name] on first use. */
    fun effectiveBuilder(name: String): BuilderQuery = builder ?: BuilderQuery(name).also { builder = it }

    override fun toString(): String = name

    companion object {
        const val DEFAULT_ROW_LIMIT = 1000
    }
}

/** Saves an edited source: its query [text] when given, and its [rowLimit]. */
fun saveSource(source: DataSource, text: String? = null, rowLimit: Int) {
    // A null text leaves the query as it is; the row limit is always written.
    if (text != null) source.text = text
    source.rowLimit = rowLimit
}
