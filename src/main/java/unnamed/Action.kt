package unnamed

/** Marks a method that name-based menu items call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Action
