/*
 * A resolve outcome carrying the payload that was found.
 */
package unnamed

class OutcomeFound(val payload: Payload) : ResolveOutcome
