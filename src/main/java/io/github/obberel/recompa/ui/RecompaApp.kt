package io.github.obberel.recompa.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** Route constant for the diagnostics overlay screen (not a port id). */
private const val DIAGNOSTICS = "#diagnostics"

/** Root composable. Owns the [CatalogViewModel] and routes between catalog, detail and diagnostics. */
@Composable
fun RecompaApp(model: CatalogViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    // Navigate-by-state: the selected port id is a local route (no Navigation dependency).
    // rememberSaveable survives rotation and process death, so the route is kept.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    val userPrefs = rememberUserPrefs()
    val frontendMode by userPrefs.frontendMode.collectAsStateWithLifecycle()

    // Per-screen state memory across list ↔ detail navigation. The catalog list lives
    // in this holder under the "catalog" key; selecting any port swaps it out for the detail
    // screen, and popping back from detail restores the catalog's saved state instead of
    // re-initialising it.
    val saveableHolder = rememberSaveableStateHolder()

    // Propagate the active app-locale language to the VM on every change.
    val appLanguage = LocalConfiguration.current.locales.get(0).language
    LaunchedEffect(appLanguage) { model.setLanguage(appLanguage) }

    // A deep link opens its port (matched by id or alias) once the catalog is ready.
    // Consumed once so it doesn't re-open after Back.
    val ready = state as? CatalogState.Ready
    val deepLinkId by DeepLinks.portId.collectAsStateWithLifecycle()
    LaunchedEffect(deepLinkId, ready?.items) {
        deepLinkId?.let { id ->
            val items = ready?.items ?: return@LaunchedEffect
            // An alias match still stores the canonical port id, because the lookup below matches
            // on id only.
            items.find { it.port.id == id || id in it.port.aliases }?.let {
                selectedId = it.port.id
                showSettings = false
            }
            // Consumed even when no port matches, so an unknown id is dropped rather than retried
            // on every catalog refresh; the early return above keeps it pending until the catalog
            // is Ready.
            DeepLinks.consume()
        }
    }

    // Keep the second display's item list in sync with the catalog.
    val display = rememberSecondScreen()
    // Not-Ready states send an empty list, clearing the second display instead of leaving stale
    // items.
    LaunchedEffect(ready?.items) { display.setItems(ready?.items.orEmpty()) }

    // Maintainer-pushed notice: shown on open unless the welcome or what's-new dialog is up;
    // the critical banner is pinned at the top.
    val noticeCenter = rememberNoticeCenter()
    val welcomeDue = rememberWelcomeDue()
    // The saved value wins after the first composition, so a dismissed dialog stays closed across
    // rotation even while it is still due.
    var welcomeOpen by rememberSaveable { mutableStateOf(welcomeDue) }
    // The "What's new" sheet: opened when it is due and closed once the user dismisses it.
    val whatsNewDue = rememberWhatsNewDue()
    var whatsNewOpen by rememberSaveable { mutableStateOf(whatsNewDue) }

    // Expose the feedback CTA links + cloud platform names to every screen below.
    CompositionLocalProvider(
        LocalFeedbackUrls provides (ready?.feedbackUrls ?: emptyList()),
        LocalPlatformNames provides (ready?.platformNames ?: emptyMap()),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The diagnostics screen replaces everything else while it is the route.
                if (selectedId == DIAGNOSTICS) {
                    BackHandler { selectedId = null }
                    DiagnosticsScreen(onBack = { selectedId = null })
                } else {
                    // Null while the catalog is not Ready or the id is gone, so a restored route
                    // shows the catalog until items load; selectedId itself is kept.
                    val selected = ready?.items?.find { it.port.id == selectedId }
                    // Hand the selected port (or none) to the second display.
                    LaunchedEffect(selected) {
                        // Called with null when nothing is selected, so the second display also
                        // leaves the detail view.
                        display.open(selected)
                    }
                    if (selected != null) {
                        BackHandler { selectedId = null }
                        PortDetailScreen(item = selected, onBack = { selectedId = null })
                    } else {
                        // Frontend mode pins the app open — there is no Back escape hatch.
                        if (frontendMode) BackHandler { }
                        // This key must stay constant, or the catalog's saved state would not be
                        // found when returning from detail.
                        saveableHolder.SaveableStateProvider("catalog") {
                            CatalogScreen(
                                state = state,
                                onRetry = model::refresh,
                                onOpenPort = { selectedId = it.port.id },
                                onOpenDiagnostics = { selectedId = DIAGNOSTICS },
                                onOpenSettings = { showSettings = true },
                                settingsOpen = showSettings,
                            )
                        }
                        UpdateBanner(Modifier.align(Alignment.BottomCenter))
                        WelcomeDialog(
                            due = welcomeOpen,
                            onDismiss = { welcomeOpen = false },
                        )
                        WhatsNewOnUpdate(
                            visible = whatsNewOpen,
                            onDismiss = { whatsNewOpen = false },
                        )
                        NotificationPermissionRequest()
                    }
                    // Settings shows over both the catalog and detail.
                    if (showSettings) {
                        SettingsDialog(onDismiss = { showSettings = false })
                    }
                    // Held back while the welcome or what's-new dialog is open, so two dialogs
                    // never stack on open.
                    NoticeOnOpen(noticeCenter, enabled = !whatsNewOpen && !welcomeOpen)
                    // Declared last in the Box so it draws above everything else.
                    CriticalNoticeBanner(noticeCenter, Modifier.align(Alignment.TopCenter))
                }
            }
        }
    }
}
