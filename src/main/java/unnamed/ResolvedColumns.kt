/*
 * A load result holding the columns a source gave.
 */
package unnamed

class ResolvedColumns(val columns: ColumnList) : LoadResult
