package unnamed

/**
 * The result grid shown by a [ResultView].
 */
class ResultGrid internal constructor(view: ResultView) : ResultGridBase(view) {

    /** Always declines. */
    override fun extend(items: List<*>, value: Any?, flag: Boolean): Boolean = false
}
