/*
 * Keeps one optional token in a StateFlow. The flow is filled from a file in noBackupFilesDir the
 * first time flow or get is called, and set rewrites or deletes that file before it publishes the
 * new value.
 */
package io.github.obberel.recompa.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A user-supplied token for nightly builds. Held in memory and mirrored to
 * `noBackupFilesDir`.
 */
object NightlyToken {
    private val _token = MutableStateFlow<String?>(null)
    /**
     * Read and written under synchronized(this). Once it is true, load never touches the file
     * again.
     */
    private var loaded = false

    fun flow(context: Context): StateFlow<String?> {
        load(context)
        return _token.asStateFlow()
    }

    fun get(context: Context): String? {
        load(context)
        return _token.value
    }

    fun set(
        context: Context,
        token: String?,
    ) {
        // Whitespace-only input becomes null, so setting "  " deletes the file instead of storing
        // an empty token.
        val cleaned = token?.trim()?.takeIf { it.isNotEmpty() }
        file(context).also { f ->
            if (cleaned == null) f.delete() else f.writeText(cleaned)
        }
        // Marks the token as loaded so that a later first call to load can't replace the value
        // just set with a file read.
        synchronized(this) { loaded = true }
        _token.value = cleaned
    }

    private fun load(context: Context) {
        synchronized(this) {
            if (loaded) return
            _token.value = file(context).takeIf { it.exists() }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            loaded = true
        }
    }

    private fun file(context: Context): File = File(context.applicationContext.noBackupFilesDir, "nightly_token")
}
