package unnamed

object FileNames {
    /** The file's name without its extension. */
    fun nameOf(file: java.io.File): String = file.nameWithoutExtension
}
