package unnamed

/**
 * Eine Meldung als Schluessel und Argumente. Beim Formatieren wird ".text" an
 * den Schluessel gehaengt.
 */
class LocalizedMessage(val key : String, vararg val args : String) {

    /**
     * The ".text" suffix is added only here; keys elsewhere are stored without it.
     */
    fun format(formatter: MessageFormatter) : String = formatter.text("$key.text", *args)
}
