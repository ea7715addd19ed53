package io.github.obberel.recompa.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.github.obberel.recompa.core.update.NotesBlock
import io.github.obberel.recompa.core.update.ReleaseNotes
import io.github.obberel.recompa.install.appVersionName
import io.github.obberel.recompa.install.packageInfoOrNull

/** The "what's new" surface: release notes bundled under the release-notes assets, shown once per
 *  version. One seen marker holds the last version shown. A first install stays silent (marker
 *  seeded to the current version, no sheet). */
class WhatsNew(private val context: Context) {

    private val prefs = context.getSharedPreferences("whats_new", Context.MODE_PRIVATE)
    /**
     * A failed asset listing reads as no files, so version and notes come out empty.
     */
    private val files = runCatching { context.assets.list(DIR)?.toList() }.getOrNull().orEmpty()

    val version: String? = ReleaseNotes.versionFor(files, context.appVersionName(), false)

    fun notes(language: String): List<NotesBlock> {
        // No version or no matching file yields no notes.
        val v = version ?: return emptyList()
        val file = ReleaseNotes.fileFor(files, v, language) ?: return emptyList()
        // A file that cannot be read also yields no notes.
        val raw = runCatching { context.assets.open("$DIR/$file").bufferedReader().use { it.readText() } }
            .getOrNull() ?: return emptyList()
        return ReleaseNotes.parse(raw)
    }

    /** A fresh install (or unknown package info) marks the current version seen before asking. */
    fun due(): Boolean {
        val seen = prefs.getString(SEEN, null)
        // Equal install and update times mean the app was never updated; missing package info
        // counts as fresh.
        val fresh = context.packageManager.packageInfoOrNull(context.packageName)?.let {
                    it.firstInstallTime == it.lastUpdateTime
                } ?: true
        // Only a missing marker is seeded. seen still holds the value read before, so shouldShow
        // decides on the state before seeding.
        if (seen == null && fresh && version != null) markSeen()
        return ReleaseNotes.shouldShow(version, seen, fresh)
    }

    /**
     * With a null version this writes null, which SharedPreferences treats as removing the marker.
     */
    fun markSeen() = prefs.edit { putString(SEEN, version) }

    private companion object {
        const val DIR = "release-notes"
        const val SEEN = "seen_version"
    }
}
