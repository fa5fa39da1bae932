/*
 * A resolve outcome carrying the error from a failed resolve.
 */
package unnamed

class OutcomeMissing(val error: Throwable) : ResolveOutcome
