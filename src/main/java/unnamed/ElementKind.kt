package unnamed

/** The kinds of element a diagram file holds, by their XML element names. */
enum class ElementKind(val label: String) {
    DEPICT("depict"),
    CALLOUT("callout"),
    SHAPE("shape");

    companion object {
        /**
         * The entries in declaration order: depict, callout, shape.
         */
        val all: List<ElementKind> = entries
    }
}
