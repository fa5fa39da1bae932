package unnamed

/** Why a name cannot be given to a source. */
enum class NameProblem {
    /** Not a name: letters, digits and underscores, not starting with a digit. */
    INVALID,

    /** Another source has this name, in any case. */
    DUPLICATE,
}
