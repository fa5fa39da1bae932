/*
 * Data-class equality over all four fields lets QueryCache use this as its deduplication key.
 */
package unnamed

internal data class RunKey(
    val source: DataSource,
    val sql: String,
    val values: List<Any?>,
    val maxRows: Int,
)
