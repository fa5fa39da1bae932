/*
 * Wraps one NamedSource as a LoadResult; it holds nothing else.
 */
package unnamed

class UnboundResult(val binding: NamedSource) : LoadResult
