/*
 * Renders a second display: a top area showing the focused port, a shuffled backdrop slideshow, or
 * the app name, above a downloads bar capped at one third of the height. Focus, items and the
 * last-input time come from the SecondScreen flows; download phases and the status revision come
 * from the install manager. The slideshow takes over once IDLE_MS pass with no new input, and any
 * new input switches back. Taps on the downloads bar record a time that restarts its auto-close
 * timer and then hand focus back through refocusLibrary.
 */
package io.github.obberel.recompa.ui

import android.os.SystemClock
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Asset
import io.github.obberel.recompa.core.catalog.DeliveryMode
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.data.AndroidDevice
import io.github.obberel.recompa.display.SecondScreen
import io.github.obberel.recompa.install.InstallPhase
import io.github.obberel.recompa.ui.theme.Night
import kotlinx.coroutines.delay

/**
 * Idle threshold in milliseconds on the same clock as SystemClock.uptimeMillis; 90_000 is 90
 * seconds.
 */
private const val IDLE_MS = 90_000L
/**
 * How long the opened download queue stays open after it opens or after its latest tap.
 */
private const val QUEUE_OPEN_MS = 10_000L

@Composable
fun SecondScreenContent(screen: SecondScreen) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values freeze while the display's owner is stopped.
    val selected by screen.selected.collectAsStateWithLifecycle()
    val opened by screen.opened.collectAsStateWithLifecycle()
    val items by screen.items.collectAsStateWithLifecycle()
    val lastInput by screen.lastInput.collectAsStateWithLifecycle()

    // Switches to the slideshow once IDLE_MS have passed since the last input.
    var idle by remember { mutableStateOf(false) }
    // Restarts on every new lastInput and waits only the remaining time, e.g. lastInput 1_000_000
    // read at uptime 1_030_000 waits 60_000 ms; if more than IDLE_MS has already passed, the delay
    // is not positive and idle turns true at once.
    LaunchedEffect(lastInput) {
        idle = false
        delay(IDLE_MS - (SystemClock.uptimeMillis() - lastInput))
        idle = true
    }
    // Only ports with at least one backdrop can be slides; the shuffle is kept until items
    // changes, so recomposition does not reorder the slideshow.
    val slides = remember(items) {
        items.filter { !it.port.art?.backdrops.isNullOrEmpty() }.shuffled()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // One third of the available height, used as the downloads bar's maximum height.
            val fraction = maxHeight / 3
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Weight 1 gives this box all the height the downloads bar leaves, or the whole
                // height when the bar is hidden.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // An opened port takes precedence over the selected one; Showcase is told
                    // which case it got.
                    val focused = opened ?: selected
                    // Idle with slides wins even over an opened port; idle with no slides falls
                    // through to the focused port or the app name.
                    when {
                        idle && slides.isNotEmpty() -> Slideshow(slides)
                        focused != null -> Showcase(focused, opened != null)
                        else -> Text(
                            stringResource(R.string.app_name),
                            Modifier.align(Alignment.Center),
                            style = MaterialTheme.typography.displayMedium,
                        )
                    }
                }
                // Downloads emits nothing when no download is active, leaving the top box the full
                // height.
                Downloads(screen, fraction)
            }
        }
    }
}

/**
 * The focused port: its info beside either where its files go, its screenshots,
 * or the device reports.
 */
@Composable
private fun Showcase(item: PortItem, isOpened: Boolean) {
    // The backdrop is drawn first so the panels lie over it, and the layout is chosen from the
    // box's own constraints.
    val port = item.port
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Landscape-shaped boxes put info and presentation side by side in equal halves; otherwise
        // they stack and the presentation takes the remaining height.
        val wide = maxWidth > maxHeight
        PortBackdrop(port, Modifier.fillMaxSize())
        val screenshots = port.art?.screenshots.orEmpty()
        // Files help shows only for an opened port whose picked fork has assets, screenshots only
        // for an opened port without such assets, and reports in every other case, so a port that
        // is merely selected always shows reports.
        val presentation: @Composable (Modifier) -> Unit = { modifier ->
            val assets = port.assetsFor(pickedFork(port))
            when {
                isOpened && assets.isNotEmpty() -> FilesHelp(assets, modifier)
                isOpened && screenshots.isNotEmpty() -> Screenshots(screenshots, modifier)
                else -> Reports(port, modifier)
            }
        }
        // Safe-drawing insets come before the 28 dp padding, so the padding is measured from the
        // unobstructed area.
        val container = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(28.dp)
        if (wide) {
            Row(
                container,
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Info(item, Modifier.weight(1f))
                presentation(Modifier.weight(1f))
            }
        } else {
            Column(
                container,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Info(item, Modifier.fillMaxWidth())
                presentation(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

@Composable
private fun Info(item: PortItem, modifier: Modifier) {
    val port = item.port
    // The install status is cached per port and recomputed whenever the manager's revision value
    // changes.
    val installs = rememberInstallManager()
    val revision by installs.revision.collectAsStateWithLifecycle()
    val status = remember(port, revision) { installs.status(port) }

    Column(
        modifier
            .background(panel, RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PortTitle(port, height = 112.dp, style = MaterialTheme.typography.headlineMedium)
        Text(
            stringResource(R.string.original_game, port.game),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Platform, type and install status pills wrap onto further lines when the panel is
            // narrow.
            Pill(platformName(port.originalPlatform))
            Pill(typeName(port.type))
            StatusPill(item, status)
        }
        // Each issue of the item gets its own line in the error color.
        item.issues.forEach {
            Text(
                issueText(it),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Long descriptions are cut at ten lines with an ellipsis so the panel stays bounded.
        port.description?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 10,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun Reports(port: Port, modifier: Modifier) {
    // The device model name is read once while this composable stays in the composition.
    val device = remember { AndroidDevice.modelName() }
    // Reports from this device model come first.
    val sorted = port.reports.sortedByDescending { it.device.equals(device, ignoreCase = true) }

    Column(
        modifier
            .background(panel, RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.section_reports), style = MaterialTheme.typography.titleMedium)
        if (sorted.isEmpty()) {
            Text(
                stringResource(R.string.reports_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // At most six reports are shown; with the sort above, reports from this model are never
        // pushed out by others unless there are more than six of them.
        sorted.take(6).forEach { report ->
            val mine = report.device.equals(device, ignoreCase = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (mine) stringResource(R.string.reports_this_device, report.device) else report.device,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A pill appears only for a nonzero count, so a report with all counts at zero
                    // shows just its device name.
                    if (report.great > 0) {
                        Pill(
                            stringResource(R.string.reports_great, report.great),
                            Modifier,
                            MaterialTheme.colorScheme.secondary,
                            Night,
                        )
                    }
                    if (report.playable > 0) {
                        Pill(
                            stringResource(R.string.reports_playable, report.playable),
                            Modifier,
                            MaterialTheme.colorScheme.primary,
                            Night,
                        )
                    }
                    if (report.broken > 0) {
                        Pill(
                            stringResource(R.string.reports_broken, report.broken),
                            Modifier,
                            MaterialTheme.colorScheme.errorContainer,
                            MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Where a port's files go, with the accepted files and their SHA-1 checksums.
 */
@Composable
private fun FilesHelp(assets: List<Asset>, modifier: Modifier) {
    // The scroll sits between background and padding, so the background stays put while the
    // padding scrolls with the content.
    Column(
        modifier
            .background(panel, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.section_files), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.second_screen_files_help),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        assets.forEach { asset ->
            Spacer(Modifier.height(4.dp))
            Text(asset.label, style = MaterialTheme.typography.titleSmall)
            asset.accepted.forEach { file ->
                val name = listOfNotNull(file.label, file.format).joinToString(" · ")
                if (name.isNotEmpty()) {
                    Text(name, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    stringResource(R.string.asset_sha1, file.sha1),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
            // Delivery hint; manual assets get none.
            val where = if (asset.manual) {
                null
            } else {
                // Exhaustive over the delivery modes: the picker always has a hint, a shared
                // folder only when it has a path, and the intent mode none.
                when (asset.delivery.mode) {
                    DeliveryMode.IN_APP_PICKER -> stringResource(R.string.asset_hint_picker)
                    DeliveryMode.SHARED_FOLDER ->
                        asset.delivery.path?.let { stringResource(R.string.asset_hint_folder, it) }
                    DeliveryMode.INTENT -> null
                }
            }
            where?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // Instructions are shown with surrounding whitespace trimmed.
            asset.instructionsMd?.let {
                Text(
                    it.trim(),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Interval between screenshot changes: 5 seconds.
 */
private const val SHOT_MS = 5_000L

@Composable
private fun Screenshots(shots: List<String>, modifier: Modifier) {
    // The index resets to 0 whenever a different screenshot list arrives.
    var index by remember(shots) { mutableIntStateOf(0) }
    // Advances once every SHOT_MS until the list changes or the view leaves, wrapping after the
    // last shot; callers pass only non-empty lists, since the size is a divisor here.
    LaunchedEffect(shots) {
        while (true) {
            delay(SHOT_MS)
            index = (index + 1) % shots.size
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The modulo again keeps the index in range for the current list, and Crossfade blends
        // consecutive shots over 800 ms.
        Crossfade(targetState = shots[index % shots.size], animationSpec = tween(800), label = "screenshot") {
            screenshotSlide(it)
        }
    }
}

/**
 * Interval between slideshow slides: 9 seconds.
 */
private const val SLIDE_MS = 9_000L

@Composable
private fun Slideshow(items: List<PortItem>) {
    // Same rotation as the screenshots, with a longer interval and a 1200 ms crossfade; the caller
    // shows the slideshow only when the list is non-empty.
    var index by remember(items) { mutableIntStateOf(0) }
    LaunchedEffect(items) {
        while (true) {
            delay(SLIDE_MS)
            index = (index + 1) % items.size
        }
    }
    Crossfade(targetState = items[index % items.size], animationSpec = tween(1200), label = "slideshow") {
        slideshowSlide(it)
    }
}

@Composable
private fun Downloads(screen: SecondScreen, fraction: Dp) {
    val installs = rememberInstallManager()
    val phases by installs.phases.collectAsStateWithLifecycle()
    // A port counts as active in any phase other than Idle, including Failed.
    val active = phases.filterValues { it != InstallPhase.Idle }.keys
    // Keeps the order in which downloads appeared.
    val order = remember { mutableListOf<String>() }
    // The list is edited during composition: ids no longer active are dropped and new ones
    // appended, e.g. order [a, b] with active {b, c} becomes [b, c].
    order.retainAll(active)
    order.addAll(active - order.toSet())

    // Whether the queue list is shown instead of the one-line summary.
    var open by remember { mutableStateOf(false) }
    // Time of the last tap on the queue; restarts the auto-close timer.
    var touched by remember { mutableLongStateOf(0L) }
    // Restarts on every open change and every tap, so each tap restarts the 10-second countdown;
    // while the queue is closed, nothing waits.
    LaunchedEffect(open, touched) {
        if (open) {
            delay(QUEUE_OPEN_MS)
            open = false
        }
    }
    // Returns only after the remembered state and effects above, so the order and timer survive
    // while the bar is hidden.
    if (order.isEmpty()) return

    // The closed bar reports the batch: count, average progress, failures.
    // Opened, the list scrolls to the newest entry.
    val list = rememberLazyListState()
    // Runs when the entry count changes or the queue opens, scrolling to the last entry while
    // open.
    LaunchedEffect(order.size, open) {
        if (open) list.animateScrollToItem(order.size - 1)
    }
    // Only downloading or paused entries with a known progress count, e.g. 0.2 and 0.6 average to
    // 0.4, shown as 40 %.
    val progress = order.mapNotNull {
        when (val phase = phases[it]) {
            is InstallPhase.Downloading -> phase.progress
            is InstallPhase.Paused -> phase.progress
            else -> null
        }
    }
    // Number of entries whose phase is Failed, shown in the summary.
    val failed = order.count { phases[it] is InstallPhase.Failed }

    // Runs a tap action, records the tap time and hands focus back to the library.
    fun act(action: () -> Unit) {
        action()
        touched = SystemClock.uptimeMillis()
        screen.refocusLibrary()
    }

    // The bar is capped at a third of the screen, and only side and bottom insets apply because
    // the top area sits above it.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = fraction)
            .background(Night)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Tapping the header toggles the queue and counts as a tap for the auto-close timer.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { act { open = !open } }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For three entries averaging 0.4 with one failure this reads: downloads label · 3 ·
            // 40 % · failure text.
            val summary = buildList {
                add(stringResource(R.string.downloads_channel) + " · " + order.size)
                if (progress.isNotEmpty()) add("${(progress.average() * 100).toInt()} %")
                if (failed > 0) add(stringResource(R.string.second_screen_failed, failed))
            }.joinToString(" · ")
            Text(summary, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            val fold = if (open) R.string.second_screen_fold else R.string.second_screen_unfold
            Icon(
                if (open) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                stringResource(fold),
            )
        }

        if (!open) {
            // The closed bar shows the average progress only if some entry reports progress.
            progress.takeIf { it.isNotEmpty() }?.let {
                LinearProgressIndicator(
                    progress = { it.average().toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                )
            }
        } else {
            LazyColumn(
                state = list,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 4.dp),
            ) {
                // Items are a copy of the order list keyed by port id, so each row keeps its state
                // as entries come and go.
                items(order.toList(), key = { it }) { portId ->
                    val item = screen.items.value.firstOrNull { it.port.id == portId }
                    val phase = phases[portId]
                    Column(Modifier.fillMaxWidth()) {
                        Text(
                            item?.port?.name ?: portId,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Rows with no phase get empty text; failed rows use the error color.
                            Text(
                                phase?.let { phaseText(it) } ?: "",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                                color = if (phase is InstallPhase.Failed) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    LocalContentColor.current
                                },
                            )
                            // Cancel and pause or resume buttons appear only while a download is
                            // running or paused.
                            if (phase is InstallPhase.Downloading || phase is InstallPhase.Paused) {
                                // A paused entry offers resume; a running one offers pause.
                                val resume = phase is InstallPhase.Paused
                                IconButton(onClick = { act { installs.cancel(portId) } }) {
                                    Icon(
                                        Icons.Filled.Close,
                                        stringResource(R.string.downloads_cancel),
                                    )
                                }
                                // Pause and resume need only the id too.
                                IconButton(onClick = {
                                    act { if (resume) installs.resume(portId) else installs.pause(portId) }
                                }) {
                                    Icon(
                                        if (resume) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                                        stringResource(
                                            if (resume) R.string.downloads_resume else R.string.downloads_pause,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Short text for an install phase. */
@Composable
internal fun phaseText(phase: InstallPhase): String = when (phase) {
    // Downloading appends a whole percent when progress is known, truncating e.g. 0.375 to 37 %;
    // without progress only the label shows, and Idle gives empty text.
    InstallPhase.Idle -> ""
    is InstallPhase.Downloading -> phase.progress
        ?.let { stringResource(R.string.phase_downloading) + " ${(it * 100).toInt()} %" }
        ?: stringResource(R.string.phase_downloading)
    is InstallPhase.Paused -> stringResource(R.string.phase_paused)
    InstallPhase.Verifying -> stringResource(R.string.phase_verifying)
    InstallPhase.Installing -> stringResource(R.string.phase_installing)
    InstallPhase.AwaitingUser -> stringResource(R.string.phase_awaiting_user)
    InstallPhase.NeedsPermission -> stringResource(R.string.needs_permission)
    is InstallPhase.Failed -> errorText(phase.error)
}
