/*
 * Check state lives in the "notices" SharedPreferences: the last check time, the ids already seen,
 * the id whose link was opened and the encoded critical notice. check publishes a fetched notice
 * through notice. seen and linkOpened record what the user did and clear notice when the ids
 * match. critical is restored from prefs at construction, and the stored entry is dropped if it no
 * longer parses.
 */
package io.github.obberel.recompa.data

import android.content.Context
import android.content.SharedPreferences
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.core.notice.Notice
import io.github.obberel.recompa.core.notice.Notices
import io.github.obberel.recompa.install.appVersionName
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches `notice.json` from the servers at most every six hours, publishes the
 * notice to show, and keeps a persisted critical notice until its link is opened.
 */
class NoticeCenter(
    private val context: Context,
    private val client: OkHttpClient = Http.client
) {
    private val prefs = context.getSharedPreferences("notices", Context.MODE_PRIVATE)
    /**
     * The base addresses that fetch tries in order.
     */
    private val servers = UserPrefs(context).servers("files")

    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice.asStateFlow()

    private val _critical = MutableStateFlow(loadCritical())

    /** Surfaced again on every launch until its link is actually opened. */
    val critical: StateFlow<Notice?> = _critical.asStateFlow()

    suspend fun check(now: Instant = Instant.now()) =
        withContext(Dispatchers.IO) {
            val last = prefs.getLong(LAST_CHECK, 0)
            // With a stamp at 12:00, a check at 17:59 returns early and one at 18:00 goes ahead. A
            // missing stamp reads as 0, so the first check runs.
            if (now.toEpochMilli() - last < TimeUnit.HOURS.toMillis(RECHECK_HOURS)) return@withContext
            // Stamped before the fetch so an offline device doesn't retry on every launch.
            prefs.edit().putLong(LAST_CHECK, now.toEpochMilli()).apply()

            val raw = fetch() ?: return@withContext
            val notice = Notices.parse(raw) ?: return@withContext
            val seen = prefs.getStringSet(SEEN, emptySet()).orEmpty()
            if (!Notices.shouldShow(notice, context.appVersionName(), now, seen)) {
                return@withContext
            }

            // A notice is pinned only if it is critical, has a link and isn't the notice whose
            // link was already opened, so opening the link keeps that id from being pinned again.
            if (notice.isCritical &&
                notice.url != null &&
                prefs.getString(OPENED, null) != notice.id
            ) {
                // Persisted so that loadCritical can restore it the next time this class is
                // constructed.
                prefs.edit().putString(CRITICAL, Notices.encode(notice)).apply()
                _critical.value = notice
            }
            _notice.value = notice
        }

    fun seen(notice: Notice) {
        prefs
            .edit()
            .putStringSet(SEEN, prefs.getStringSet(SEEN, emptySet()).orEmpty() + notice.id)
            .apply()
        if (_notice.value?.id == notice.id) _notice.value = null
        // Only a critical notice with a link stays pinned until that link is opened.
        if (!notice.isCritical || notice.url == null) clearCritical(notice.id)
    }

    fun linkOpened(notice: Notice) {
        prefs
            .edit()
            .putStringSet(SEEN, prefs.getStringSet(SEEN, emptySet()).orEmpty() + notice.id)
            .putString(OPENED, notice.id)
            .apply()
        if (_notice.value?.id == notice.id) _notice.value = null
        // Unlike seen, this drops the pinned critical notice whenever the ids match, even for a
        // critical notice that has a link.
        clearCritical(notice.id)
    }

    private fun clearCritical(id: String) {
        if (_critical.value?.id != id) return
        _critical.value = null
        prefs.edit().remove(CRITICAL).apply()
    }

    private fun loadCritical(): Notice? {
        val raw = prefs.getString(CRITICAL, null) ?: return null
        val notice = Notices.parse(raw)
        if (notice == null) prefs.edit().remove(CRITICAL).apply()
        return notice
    }

    /**
     * Tries notice.json on each server in turn and returns the first successful body. Exceptions
     * and unsuccessful responses yield null, so the next server is tried, and the result is null
     * if every server fails.
     */
    private fun fetch(): String? =
        servers.map { base -> Servers.url(base, "notice.json") }.firstNotNullOfOrNull { url ->
            runCatching {
                client
                    .newCall(
                        Request
                            .Builder()
                            .url(url)
                            .header("Accept", "application/json")
                            .build(),
                    ).execute()
                    .use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull()
        }

    private companion object {
        const val LAST_CHECK = "last_check"
        const val SEEN = "seen_ids"
        const val OPENED = "opened_id"
        const val CRITICAL = "critical"
        const val RECHECK_HOURS = 6L
    }
}
