package io.github.obberel.recompa.data

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.sequences.generateSequence

/**
 * Finds the phone's SD card so files can be downloaded straight onto it.
 *
 * Every lookup is guarded: an exotic device, an unmounted card, or a null
 * volume yields null instead of an exception.
 */
class DownloadStorage(private val context: Context) {

    /** The SD card's app cache dir, or null if none is mounted. */
    fun sdCacheDir(): File? = runCatching {
        // Entries can be null. Only a removable, mounted volume qualifies, so emulated primary
        // storage is skipped.
        ContextCompat.getExternalCacheDirs(context).firstOrNull { dir ->
            dir != null &&
                Environment.isExternalStorageRemovable(dir) &&
                Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
        }
    }.getOrNull()

    fun hasSdCard(): Boolean = sdCacheDir() != null

    /** The card's human label from the system, or null. */
    fun sdLabel(): String? {
        val dir = sdCacheDir() ?: return null
        val sm = context.getSystemService(StorageManager::class.java) ?: return null
        // Some devices throw here, which is treated the same as having no label.
        return runCatching { sm.getStorageVolume(dir)?.getDescription(context) }.getOrNull()
    }

    /** Where files for [choice] should be written. Falls back to internal. */
    fun baseDir(choice: StorageChoice): File = when (choice) {
        // If the card has gone since SD was chosen, downloads still get a writable internal dir.
        StorageChoice.SD -> sdCacheDir() ?: context.cacheDir
        else -> context.cacheDir
    }

    fun isOnSd(dir: File): Boolean {
        val sd = sdCacheDir() ?: return false
        // Compares path strings against the currently mounted card. With no card, nothing counts
        // as on SD.
        return dir.path.startsWith(sd.path)
    }

    /**
     * Free bytes in the filesystem holding [dir], or null if it can't be read.
     * Walks up to an existing ancestor so a not-yet-created dir still works.
     */
    fun freeBytes(dir: File): Long? {
        // For a/b/c where only a exists, StatFs reads a. If no ancestor exists, the result is
        // null.
        val base = generateSequence(dir) { it.parentFile }.firstOrNull { it.exists() } ?: return null
        return runCatching { StatFs(base.path).availableBytes }.getOrNull()
    }

    fun freeInternalBytes(): Long? = freeBytes(context.cacheDir)
}
