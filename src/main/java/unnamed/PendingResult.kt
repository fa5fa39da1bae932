/*
 * Holds one outcome and the callbacks waiting for it: callbacks added before completion run when
 * complete is called, and later ones run at once.
 */
package unnamed

internal class PendingResult {
    private var result: ResolveOutcome? = null
    private val callbacks = mutableListOf<(ResolveOutcome) -> Unit>()

    val isFailed: Boolean get() = result is OutcomeMissing

    fun addCallback(callback: (ResolveOutcome) -> Unit) {
        result?.let {
            callback(it)
            return
        }
        callbacks.add(callback)
    }

    fun complete(outcome: ResolveOutcome) {
        // Only the first outcome is kept; later completions are ignored.
        if (result != null) return
        result = outcome
        val pendingCallbacks = callbacks.toList()
        callbacks.clear()
        pendingCallbacks.forEach { it(outcome) }
    }
}
