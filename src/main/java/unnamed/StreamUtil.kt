package unnamed

import java.io.InputStream

/**
 * Reads the whole stream into memory and leaves it open.
 */
object StreamUtil {
    /** The whole stream as UTF-8 text. */
    fun readText(input: InputStream): String = input.readBytes().toString(Charsets.UTF_8)
}
