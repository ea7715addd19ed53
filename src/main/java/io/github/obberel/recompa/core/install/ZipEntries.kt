package io.github.obberel.recompa.core.install

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

/** Extracts a single named entry from a local zip file, without loading the file itself into memory. */
object ZipEntries {
    /**
     * Copies the entry at [path] inside [zip] to [target]. Returns false if the entry is absent or is a
     * directory.
     */
    fun extract(
        zip: File,
        path: String,
        target: File,
    ): Boolean {
        // use closes the zip on every exit, including the early returns.
        ZipFile(zip).use { zipFile ->
            val entry = zipFile.getEntry(path) ?: return false
            if (entry.isDirectory) return false
            zipFile.getInputStream(entry).use { input ->
                FileOutputStream(target).use { input.copyTo(it) }
            }
            return true
        }
    }
}
