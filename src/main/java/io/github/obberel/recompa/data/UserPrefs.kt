package io.github.obberel.recompa.data

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.edit
import io.github.obberel.recompa.core.catalog.PortSort
import io.github.obberel.recompa.core.net.Servers
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** User state: favorites, Frontend Mode and UI preferences plus the notification-permission ask.
 *  Backed by SharedPreferences; a StateFlow per setting updates observers immediately on change.
 *  Toggling Frontend Mode enables or disables the HomeActivity component. */
class UserPrefs(private val context: Context) {

    private val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * toSet() gives the flow its own set instead of the instance SharedPreferences returned, which
     * must not be modified.
     */
    private val _favorites = MutableStateFlow(prefs.getStringSet(FAVORITES, emptySet())?.toSet().orEmpty())
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    private val _frontendMode = MutableStateFlow(prefs.getBoolean(FRONTEND, false))
    val frontendMode: StateFlow<Boolean> = _frontendMode.asStateFlow()

    /** Second-screen accent; default on. */
    private val _secondScreen = MutableStateFlow(prefs.getBoolean(SECOND_SCREEN, true))
    val secondScreen: StateFlow<Boolean> = _secondScreen.asStateFlow()

    private val _style = MutableStateFlow(AppStyle.fromId(prefs.getString(STYLE, null)))
    val style: StateFlow<AppStyle> = _style.asStateFlow()

    private val _sort = MutableStateFlow(PortSort.fromId(prefs.getString(SORT, null)))
    val sort: StateFlow<PortSort> = _sort.asStateFlow()

    /** Update notifications; default on. */
    private val _updateNotifications = MutableStateFlow(prefs.getBoolean(NOTIFY, true))
    val updateNotifications: StateFlow<Boolean> = _updateNotifications.asStateFlow()

    /** Anonymous version ping (optional, default ON). */
    private val _versionStats = MutableStateFlow(prefs.getBoolean(VERSION_STATS, true))
    val versionStats: StateFlow<Boolean> = _versionStats.asStateFlow()

    /** Download-location default; unset/unknown reads as INTERNAL. */
    private val _downloadStorage = MutableStateFlow(
        StorageChoice.fromId(prefs.getString(STORAGE, null)) ?: StorageChoice.INTERNAL,
    )
    val downloadStorage: StateFlow<StorageChoice> = _downloadStorage.asStateFlow()

    /** Per-port override layer; a port with no entry follows [downloadStorage]. */
    private val _portStorage = MutableStateFlow(readPortStorage())
    val portStorage: StateFlow<Map<String, StorageChoice>> = _portStorage.asStateFlow()

    fun toggleFavorite(portId: String) {
        val updated = if (portId in _favorites.value) _favorites.value - portId else _favorites.value + portId
        // The write comes before the flow update, so an observer that re-reads prefs already finds
        // the new set.
        prefs.edit { putStringSet(FAVORITES, updated) }
        _favorites.value = updated
    }

    /** A favorite that merged into another card becomes the survivor, so the heart stays on the
     *  collapsed card. */
    fun followMerges(aliases: Map<String, String>) {
        val current = _favorites.value
        // Aliases are applied once, not chained, and several favorites mapping to one survivor
        // collapse into it: {a, b} with a→c, b→c becomes {c}.
        val updated = current.mapTo(mutableSetOf()) { aliases[it] ?: it }
        // An unchanged set skips the write.
        if (updated == current) return
        prefs.edit { putStringSet(FAVORITES, updated) }
        _favorites.value = updated
    }

    /** Flipping the toggle also enables/disables the Frontend-Mode HomeActivity component. */
    fun setFrontendMode(enabled: Boolean) {
        prefs.edit { putBoolean(FRONTEND, enabled) }
        _frontendMode.value = enabled
        val pm = context.packageManager
        // The component name is built from the package name, so HomeActivity must be declared
        // under that package.
        val alias = ComponentName(context, "${context.packageName}.HomeActivity")
        // DONT_KILL_APP keeps the running process alive while the component changes state.
        pm.setComponentEnabledSetting(
            alias,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    fun setSecondScreen(enabled: Boolean) {
        prefs.edit { putBoolean(SECOND_SCREEN, enabled) }
        _secondScreen.value = enabled
    }

    fun setStyle(style: AppStyle) {
        prefs.edit { putString(STYLE, style.id) }
        _style.value = style
    }

    fun setSort(sort: PortSort) {
        prefs.edit { putString(SORT, sort.id) }
        _sort.value = sort
    }

    fun setUpdateNotifications(enabled: Boolean) {
        prefs.edit { putBoolean(NOTIFY, enabled) }
        _updateNotifications.value = enabled
    }

    fun setVersionStats(enabled: Boolean) {
        prefs.edit { putBoolean(VERSION_STATS, enabled) }
        _versionStats.value = enabled
    }

    // MARK: Version-ping schedule. Stored as ISO-8601 dates.
    fun lastVersionPingSuccess(): LocalDate? =
        prefs.getString(VERSION_PING_SUCCESS, null)?.let { LocalDate.parse(it) }

    /**
     * LocalDate.parse throws if the stored text is not an ISO-8601 date.
     */
    fun lastVersionPingAttempt(): LocalDate? =
        prefs.getString(VERSION_PING_ATTEMPT, null)?.let { LocalDate.parse(it) }

    /** Record today's ping attempt; a successful send also stamps the success date. */
    fun recordVersionPing(today: LocalDate, sent: Boolean) {
        // Attempt and success go into one edit, so both dates are committed together.
        prefs.edit {
            putString(VERSION_PING_ATTEMPT, today.toString())
            if (sent) putString(VERSION_PING_SUCCESS, today.toString())
        }
    }

    fun setDownloadStorage(choice: StorageChoice) {
        prefs.edit { putString(STORAGE, choice.id) }
        _downloadStorage.value = choice
    }

    /** The default is a missing override, so picking it removes the entry instead of storing a
     *  value that adds nothing. */
    fun setPortStorage(portId: String, choice: StorageChoice) {
        // The comparison uses the default at call time. With INTERNAL as default, picking INTERNAL
        // for "x" drops "x"'s entry. An override that later equals a changed default stays stored.
        val updated =
            if (choice == _downloadStorage.value) _portStorage.value - portId
            else _portStorage.value + (portId to choice)
        // The whole map is rewritten each time as a set of "id=value" strings.
        prefs.edit { putStringSet(PORT_STORAGE, updated.map { "${it.key}=${it.value.id}" }.toSet()) }
        _portStorage.value = updated
    }

    /** The port's own pick when it has one, else the default. */
    fun storageFor(portId: String): StorageChoice = _portStorage.value[portId] ?: _downloadStorage.value

    /** Entries are stored as "id=value"; splitting on the last "=" keeps ids intact. */
    private fun readPortStorage(): Map<String, StorageChoice> =
        (prefs.getStringSet(PORT_STORAGE, emptySet()) ?: emptySet()).mapNotNull { pair ->
            val id = pair.substringBeforeLast('=', missingDelimiterValue = "")
            // No "=" gives an empty id, and an unknown value gives null from fromId; either way
            // the entry is dropped.
            StorageChoice.fromId(pair.substringAfterLast('='))?.takeIf { id.isNotEmpty() }?.let { id to it }
        }.toMap()

    // MARK: Metadata servers — editable lists, seeded from the baked-in factory defaults.

    /** Current list for a kind (defaults when never edited). */
    fun servers(kind: String): List<String> =
        Servers.merged(prefs.getString("servers_$kind", null)?.lines()?.filter { it.isNotBlank() },
            Servers.factory(kind))

    /** Persist all non-empty server kinds; a feedback URL goes ahead of the feedback servers. */
    fun saveServers(servers: Map<String, List<String>>, feedbackUrl: String? = null) {
        // The caller's map is copied, so prepending the feedback URL leaves it untouched.
        val merged = servers.toMutableMap()
        if (!feedbackUrl.isNullOrBlank()) {
            // The URL is prepended without removing an equal entry further down the list.
            merged["feedback"] = listOf(feedbackUrl) + merged["feedback"].orEmpty()
        }
        prefs.edit {
            // Only kinds in Servers.KINDS are written; other keys in the map are ignored.
            for (kind in Servers.KINDS) {
                // An empty list is skipped, so the value stored earlier for that kind stays as it
                // was.
                merged[kind]?.takeIf { it.isNotEmpty() }?.let { putString("servers_$kind", it.joinToString("\n")) }
            }
        }
    }

    /** "We've asked once" flag for the notification-permission prompt. */
    var askedNotificationPermission: Boolean
        get() = prefs.getBoolean(ASKED_NOTIFY, false)
        set(value) { prefs.edit { putBoolean(ASKED_NOTIFY, value) } }

    private companion object {
        const val FAVORITES = "favorites"
        const val FRONTEND = "frontend_mode"
        const val SECOND_SCREEN = "second_screen"
        const val STYLE = "style"
        const val SORT = "library_sort"
        const val ASKED_NOTIFY = "asked_notification_permission"
        const val NOTIFY = "update_notifications"
        const val VERSION_STATS = "version_stats"
        const val VERSION_PING_SUCCESS = "version_ping_success"
        const val VERSION_PING_ATTEMPT = "version_ping_attempt"
        const val STORAGE = "download_storage"
        const val PORT_STORAGE = "port_download_storage"
    }
}
