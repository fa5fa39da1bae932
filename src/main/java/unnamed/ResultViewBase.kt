package unnamed

/** A view of a query result: its texts and the payload its grid shows. */
interface ResultViewBase {
    val bundle: LocalizedStrings
    /**
     * The grid copies its rows from this payload on showLoaded, because the next run clears it.
     */
    val model: Payload

    /** Takes a change of the result. */
    fun update(event: ResultUpdate)

    /** Takes a value handed to the view. */
    fun accept(value: Any?)
}
