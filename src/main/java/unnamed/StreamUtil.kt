package unnamed

import java.io.InputStream

object StreamUtil {
    /** The whole stream as UTF-8 text. */
    fun readText(input: InputStream): String = input.readBytes().toString(Charsets.UTF_8)
}

object LinesParser {
    /** The lines joined by line breaks; null when there are none. */
    fun parse(lines: Sequence<String>): String? = lines.toList().takeIf { it.isNotEmpty() }?.joinToString("\n")
}

object FileNames {
    /** The file's name without its extension. */
    fun nameOf(file: java.io.File): String = file.nameWithoutExtension
}
