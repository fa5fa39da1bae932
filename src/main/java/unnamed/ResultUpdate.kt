package unnamed

/** A change of a view's result. */
class ResultUpdate
