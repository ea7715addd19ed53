package io.github.obberel.recompa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.core.catalog.LiveReports
import io.github.obberel.recompa.core.catalog.UnsupportedCatalogException
import io.github.obberel.recompa.core.device.Compatibility
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.data.AndroidDevice
import io.github.obberel.recompa.data.AppLanguage
import io.github.obberel.recompa.data.CatalogRepository
import io.github.obberel.recompa.data.CatalogSource
import io.github.obberel.recompa.data.FeedbackClient
import io.github.obberel.recompa.data.LoadedCatalog
import io.github.obberel.recompa.data.UserPrefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Fetches the catalog on launch (and on manual refresh) and exposes a single [state] the UI
 * renders. On a network load it persists the index's servers and feedback URL.
 *
 * Device reports come from a separate, best-effort [refreshReports] call so the catalog never
 * waits on them — and refreshes only when they're older than [REPORTS_EVERY]
 * ([REPORTS_FORCED_EVERY] when forced); a sent report is patched into the overlay in place.
 */
class CatalogViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assumes the app's Application class is RecompaApplication; any other throws
     * ClassCastException.
     */
    private val prefs: UserPrefs =
        (application as RecompaApplication).prefs
    private val repository = CatalogRepository(
        prefs.servers("catalog"),
        File(application.filesDir, "catalog/index.json"),
    )
    private val device = AndroidDevice.profile(application)
    // The catalog's https feedback URL first, then the index's feedback servers,
    // merged with the saved feedback servers.
    private val feedbackUrls: List<String>
        get() {
            val index = loaded?.index
            // Only an https feedback URL is used; any other is dropped.
            val catalogSpecific = index?.feedbackUrl?.takeIf { it.startsWith("https://") }
            val fresh = index?.servers?.get("feedback").orEmpty()
            return Servers.merged(listOfNotNull(catalogSpecific) + fresh, prefs.servers("feedback"))
        }

    private val _state = MutableStateFlow<CatalogState>(CatalogState.Loading)
    val state: StateFlow<CatalogState> = _state.asStateFlow()

    private var loaded: LoadedCatalog? = null
    private var live: LiveReports? = null

    // True once a full overlay was fetched — ports missing from it then show no reports
    // instead of their cached ones.
    private var liveComplete = false
    private var liveAt = 0L
    private var language = AppLanguage.current(application)

    init {
        refresh()
    }

    fun refresh() {
        // Shows Loading even over a previous Ready list.
        _state.value = CatalogState.Loading
        viewModelScope.launch {
            _state.value = try {
                val result = repository.load()
                loaded = result
                if (result.source == CatalogSource.NETWORK) {
                    prefs.saveServers(result.index.servers, result.index.feedbackUrl)
                }
                ready(result).also {
                    // Forced, but a refresh within two minutes of the last pull still reuses the
                    // current overlay.
                    refreshReports(force = true)
                    // Map every alias to its port id so installs under merged-away ids still resolve.
                    followMerges()
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load (e.g. the ViewModel being cleared) ends the
                // coroutine instead of showing a NETWORK failure.
                throw e
            } catch (_: UnsupportedCatalogException) {
                CatalogState.Failed(CatalogState.Reason.NEWER_CATALOG)
            } catch (_: Exception) {
                CatalogState.Failed(CatalogState.Reason.NETWORK)
            }
        }
    }

    /** Re-localizes the loaded catalog for a new language — no refetch needed. */
    fun setLanguage(language: String) {
        if (language == this.language) return
        this.language = language
        // Before the first load there is nothing to re-localize; the new language is applied when
        // it arrives.
        loaded?.let { _state.value = ready(it) }
    }

    // Pulls the live overlay from the feedback hosts (best-effort), at most once per
    // REPORTS_EVERY, or per REPORTS_FORCED_EVERY when forced. A failed pull keeps the current
    // overlay; a successful one replaces it.
    fun refreshReports(force: Boolean = false) {
        val urls = feedbackUrls
        if (urls.isEmpty()) return
        val now = System.currentTimeMillis()
        val every = if (force) REPORTS_FORCED_EVERY else REPORTS_EVERY
        // Example: a forced call 60 000 ms after the last pull is skipped, since 60 000 < 120 000.
        if (now - liveAt < every) return
        // Stamped before the pull starts, so a failed pull still counts against the throttle and a
        // second call during the pull is skipped.
        liveAt = now
        viewModelScope.launch {
            val fresh = FeedbackClient(urls).reports() ?: return@launch
            live = fresh
            liveComplete = true
            loaded?.let { _state.value = ready(it) }
        }
    }

    /** A report was just sent — patch that entry into the overlay in place so it shows at once,
     *  and restart the reports throttle. */
    fun reportSent(
        portId: String,
        fork: String,
        device: String,
        result: String,
        tag: String?,
    ) {
        val port = loaded?.index?.ports?.firstOrNull { it.id == portId }
        live = (live ?: LiveReports()).withReport(
            portId,
            fork,
            device,
            result,
            tag,
            port?.reports.orEmpty(),
            port?.fork(fork)?.reports.orEmpty(),
        )
        // Pushes the next pull back by a full window, so the patched overlay isn't replaced right
        // away.
        liveAt = System.currentTimeMillis()
        loaded?.let { _state.value = ready(it) }
    }

    private fun followMerges() {
        val app = getApplication<Application>()
        val merges = loaded?.index?.ports.orEmpty()
            .flatMap { port -> port.aliases.map { it to port.id } }
            .toMap()
        // Nothing is written when no port has aliases.
        if (merges.isNotEmpty()) (app as RecompaApplication).prefs.followMerges(merges)
    }

    private fun ready(result: LoadedCatalog): CatalogState.Ready {
        val reports = live?.reports
        val forkReports = live?.forks
        val ports = result.index.ports
            .map { it.localized(language) }
            .map {
                val liveReports = reports?.get(it.id)
                    ?: if (liveComplete) emptyList() else it.reports
                val liveForks = forkReports?.get(it.id)
                it.copy(
                    reports = liveReports,
                    forks = it.forks.map { fork ->
                        fork.copy(
                            reports = liveForks?.get(fork.repo)
                                ?: if (liveComplete && forkReports != null) emptyList() else fork.reports,
                        )
                    },
                )
            }
            .map { PortItem(it, Compatibility.check(it.requirements, device)) }
            .sortedWith(
                compareBy<PortItem> { !it.compatible }
                    .thenBy { it.port.name.lowercase() },
            )
        return CatalogState.Ready(
            items = ports,
            fromCache = result.source == CatalogSource.CACHE,
            feedbackUrls = feedbackUrls,
            platformNames = result.index.platforms.associate { it.id to it.name },
        )
    }

    private companion object {
        /**
         * 900 000 ms (15 minutes). The forced interval is 120 000 ms (2 minutes).
         */
        const val REPORTS_EVERY = 15L * 60 * 1000
        const val REPORTS_FORCED_EVERY = 2L * 60 * 1000
    }
}
