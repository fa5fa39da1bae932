package unnamed

/**
 * A working session on the database. It ends with [close] after success or [fail] after an error.
 */
interface Envoy {
    /** Runs [sql] with [parameters] bound to its `?` marks and reads its rows into [payload]. */
    fun execute(sql: String, payload: Payload, parameters: List<Any?> = emptyList())

    /** The product name of the database. */
    fun dbmsName(): String

    /** Stops the statement that runs in this session, from another thread. */
    fun cancel()

    /**
     * Ends the session after success.
     */
    fun close()

    /**
     * Ends the session after an error; [t] may be null.
     */
    fun fail(t: Throwable?)
}
