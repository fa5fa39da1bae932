package unnamed

import java.io.File

object FileNames {
    /** The file's name without its extension. */
    fun nameOf(file: File): String = file.nameWithoutExtension
}
