/*
 * Deletes a file by its path, and does nothing when no file exists there.
 */
package unnamed

import java.io.File
import java.nio.file.Files

object FileUtils {
    fun delete(file: File) {
        Files.deleteIfExists(file.toPath())
    }
}
