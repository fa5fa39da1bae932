package unnamed

/**
 * A variable of a dashboard or container. Without a [value] it takes its [defaultValue], read as its
 * [kind] with the pattern [expression] where one is given.
 */
class SeriesInfo(
    val name: String,
    val kind: FieldKind?,
    var value: Any? = null,
    val defaultValue: String? = null,
    val expression: String? = null,
)
