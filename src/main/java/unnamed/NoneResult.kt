/*
 * The load result for a source with nothing loaded yet, or a failed load.
 */
package unnamed

object NoneResult : LoadResult
