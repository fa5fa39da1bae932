package unnamed

/** Names the [LocalizedStrings.flag] that enables the controls calling the method. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EnabledBy(val value: String)
