/*
 * Renders the detail page for one catalog port and the version controls shared with other screens.
 * PortDetailScreen builds the back and favorite buttons from the user prefs' favorites flow, then
 * hands them and the item to one page composable chosen by the current LocalAppStyle. Each page
 * decides where those buttons go. The classic page reads the install manager's revision flow, so
 * the status, picked build and installed badges recompute after installs change. pickedFork
 * settles which build every action targets, and VersionPicker writes the user's choice back
 * through PickedForks.pick, which pickedFork reads first.
 */
package io.github.obberel.recompa.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.device.CompatibilityIssue
import io.github.obberel.recompa.core.net.DownloadHosts
import io.github.obberel.recompa.data.AndroidDevice
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Night
import io.github.obberel.recompa.ui.theme.LocalAppStyle

/** Port detail screen, laid out by the current app style. */
@Composable
fun PortDetailScreen(item: PortItem, onBack: () -> Unit) {
    val port = item.port
    val repository = rememberUserPrefs()
    // Collected with the lifecycle, so a new favorites set recomposes this screen and re-evaluates
    // favored below.
    val favorites by repository.favorites.collectAsStateWithLifecycle()
    val favored = port.id in favorites
    // Keyed on repository and port, so the click lambda keeps its identity across recompositions
    // and is rebuilt only when either changes; it toggles by port id, the same key favored tests.
    val onToggleFavorite = remember(repository, port) {
        { repository.toggleFavorite(port.id) }
    }
    /** Navigation + favorite actions, placed per-style inside each page. */
    val chrome: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons sit on the panel colour, so they stay readable over any backdrop the
            // page places them on.
            IconButton(
                onClick = onBack,
                modifier = Modifier.focusRing(CircleShape),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = panel,
                ),
            ) {
                PortDetailSingletons.backIcon()
            }
            IconButton(
                onClick = onToggleFavorite,
                modifier = Modifier.focusRing(CircleShape),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = panel,
                ),
            ) {
                // Icon, label and tint all switch on favored, so the button shows the action a tap
                // will take: a favored port shows a filled accent heart labelled with the remove
                // string.
                Icon(
                    if (favored) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = stringResource(
                        if (favored) R.string.favorite_remove else R.string.favorite_add,
                    ),
                    tint = if (favored) Accent else Color.White,
                )
            }
        }
    }
    // Kotlin requires this when over an enum subject to cover every AppStyle value, so a new style
    // will not compile until it gets a page here.
    when (LocalAppStyle.current) {
        // Every page gets the same chrome lambda; the page alone decides where the navigation and
        // favorite buttons appear.
        AppStyle.CLASSIC -> ClassicPortPage(item, chrome)
        AppStyle.SHELVES -> ShelvesPortPage(item, chrome)
        AppStyle.LIST -> ListPortPage(item, chrome)
        AppStyle.ARCADE -> ArcadePortPage(item, chrome)
        AppStyle.MOSAIC -> MosaicPortPage(item, chrome)
        AppStyle.SHOWCASE -> ShowcasePortPage(item, chrome)
    }
}

/** The detail page of the classic style. */
@Composable
private fun ClassicPortPage(item: PortItem, chrome: @Composable () -> Unit) {
    val port = item.port
    val manager = rememberInstallManager()
    // revision is used only as a remember key: each new value from the manager invalidates the
    // cached status below.
    val revision by manager.revision.collectAsStateWithLifecycle()
    // manager.status runs again only when the port or the install revision changes, not on every
    // recomposition.
    val status = remember(port, revision) { manager.status(port) }
    val scroll = rememberScrollState()

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Picks the layout from the available width: at 411dp the narrow phone layout is used, and
        // at 800dp the wide one.
        val wideDetail = maxWidth >= 600.dp

        // Drawn before the column, so the scrolling content paints over it; wide screens stretch
        // it to the full height, narrow ones fix it at 360dp.
        PortBackdrop(
            port = port,
            modifier = Modifier.fillMaxWidth().height(if (wideDetail) maxHeight else 360.dp),
        )

        // The inset and horizontal padding come after the scroll modifiers, so they pad the
        // scrolled content. verticalScroll and dpadScroll share one ScrollState, so touch and
        // D-pad move the same offset.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .dpadScroll(scroll)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The chrome sits inside the scrolling column, so it scrolls away with the content
            // rather than staying pinned.
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) { chrome() }

            // Phones: leave the backdrop breathing room above the metadata panel.
            Spacer(Modifier.height(if (wideDetail) 16.dp else 96.dp))

            // The cover keeps its fixed width, and the metadata panel takes the remaining space
            // through weight(1f), capped at 640dp.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                PortCover(port, Modifier.width(if (wideDetail) 200.dp else 120.dp))
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = 640.dp)
                        .background(panel, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title grows on wide screens: a 96dp icon with headlineMedium, against
                    // 64dp with headlineSmall on phones.
                    PortTitle(
                        port = port,
                        height = if (wideDetail) 96.dp else 64.dp,
                        style = if (wideDetail) {
                            MaterialTheme.typography.headlineMedium
                        } else {
                            MaterialTheme.typography.headlineSmall
                        },
                    )
                    Text(
                        stringResource(R.string.original_game, port.game),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Pills wrap onto new lines when the panel is too narrow, with 6dp gaps in
                    // both directions.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Pill(platformName(port.originalPlatform))
                        // Shows the picked build's type, or the port's own type when that fork has
                        // none.
                        Pill(typeName(pickedFork(port).type ?: port.type))
                        port.genres.forEach { Pill(genreName(it)) }
                        // Shows nothing when downloads is null or 0; for example, 1500 is shown
                        // through countText inside the downloads string.
                        port.downloads?.takeIf { it > 0 }?.let {
                            Pill(stringResource(R.string.downloads_count, countText(it)))
                        }
                        // Shown only when the picked fork has a release; a null size also skips
                        // the pill.
                        pickedFork(port).release?.asset?.size?.let { Pill(sizeText(it)) }
                        // The host comes from DownloadHosts::host; when the URL or that host is
                        // null, no text is added. The text is centred vertically against the pills
                        // on its line.
                        pickedFork(port).release?.asset?.url
                            ?.let(DownloadHosts::host)
                            ?.let {
                                Text(
                                    stringResource(R.string.download_from, it),
                                    modifier = Modifier.align(Alignment.CenterVertically),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        // StatusPill shows the status remembered above for this port and revision.
                        StatusPill(item, status)
                    }
                    // Wide layout: actions and description inside the metadata panel.
                    if (wideDetail) {
                        // Both branches call PortActions and Description, so the same controls
                        // appear once in either layout.
                        PortActions(item)
                        port.description?.let { Description(it) }
                    }
                }
            }

            // Phones: actions and description in their own panel under the metadata panel.
            if (!wideDetail) {
                Spacer(Modifier.height(16.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(panel, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    PortActions(item)
                    port.description?.let { Description(it) }
                }
            }

            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier.widthIn(max = 880.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each tab from portTabs becomes a titled Section; the width-dependent dp value is
                // passed through unchanged.
                portTabs(item, if (wideDetail) 160.dp else 120.dp).forEach { tab ->
                    Section(tab.title) { tab.content() }
                }
            }
            // Bottom padding so the last section does not end flush against the screen edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Compatibility warnings, the version picker and the install actions for a port. */
@Composable
fun PortActions(item: PortItem) {
    val port = item.port
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(top = 6.dp),
    ) {
        // One error-tinted warning row per issue; an empty list adds no rows. The icon has no
        // description because the text carries the meaning.
        item.issues.forEach { issue ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    issueText(issue),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // A port without a recommended fork gets only the no-release message, even if it has other
        // versions.
        if (port.recommendedFork != null) {
            // The install actions target the picked build.
            val fork = pickedFork(port)
            // With a single version there is nothing to choose, so the picker appears only for two
            // or more.
            if (port.versions.size > 1) {
                // Remembered per item so VersionPicker sees a stable callback; it stores the
                // chosen fork through PickedForks.pick, which pickedFork consults first.
                val pick = remember(item) { { picked: Fork -> PickedForks.pick(item.port, picked) } }
                VersionPicker(port, fork, onPick = pick)
            }
            // Keep the install buttons compact.
            Box(modifier = Modifier.widthIn(max = 420.dp)) {
                // InstallActions gets the same resolved fork as the picker's selection, so
                // installing acts on the highlighted version.
                InstallActions(item, fork)
            }
        } else {
            Text(
                stringResource(R.string.no_release),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Body text for a port's description at 90% of onSurface alpha, capped at 640dp for readable line
 * lengths.
 */
@Composable
private fun Description(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.widthIn(max = 640.dp),
    )
}

/**
 * Titled card that wraps one detail tab; its surface is 92% opaque, so anything drawn behind shows
 * through faintly.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * Radio list of a port's versions with their facts and badges; tapping one
 * hands it to [onPick].
 */
@Composable
private fun VersionPicker(port: Port, pickedFork: Fork, onPick: (Fork) -> Unit) {
    val manager = rememberInstallManager()
    val revision by manager.revision.collectAsStateWithLifecycle()
    // Repos of the installed forks, recomputed when the port or install revision changes; rows
    // match against it by repo string.
    val installed = remember(port, revision) { manager.installedForks(port).map { it.repo }.toSet() }
    val top = port.recommendedFork
    // selectableGroup lets accessibility services treat the rows below as one radio group.
    Column(
        modifier = Modifier.widthIn(max = 520.dp).selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.versions_pick_title),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            stringResource(R.string.versions_pick_help),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        port.versions.forEach { candidate ->
            val selected = candidate.repo == pickedFork.repo
            val shape = RoundedCornerShape(12.dp)
            // focusRing comes before clip so the ring is not clipped. clip comes before background
            // so the fill follows the rounded shape. selectable makes the whole row the tap and
            // focus target with a radio role.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRing(shape)
                    .clip(shape)
                    .background(
                        if (selected) Accent.copy(alpha = 0.18f)
                        else Color.White.copy(alpha = 0.05f),
                    )
                    .border(
                        BorderStroke(
                            1.dp,
                            if (selected) Accent else Color.Transparent,
                        ),
                        shape,
                    )
                    .selectable(
                        selected = selected,
                        onClick = remember(candidate, onPick) { { onPick(candidate) } },
                        role = Role.RadioButton,
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null, so the button is only a visual cue; the row's selectable
                // handles taps, and the button adds no second focus stop.
                RadioButton(selected = selected, onClick = null)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // The row's headline; the facts line below omits the repo when the fork has no
                    // name.
                    Text(forkLabel(candidate), style = MaterialTheme.typography.bodyLarge)
                    // Omit null facts rather than printing "null · ...".
                    val facts = listOfNotNull(
                        candidate.repo.takeIf { candidate.name != null },
                        candidate.type?.takeIf { it != port.type }?.let { typeName(it) },
                        candidate.release?.tag,
                        ratingText(candidate),
                    )
                    // The non-null facts are joined with a middle dot: a fork with only a release
                    // tag and a rating shows "tag · rating".
                    Text(
                        facts.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Compared by Fork equality against the port's recommended fork, so the
                    // recommended badge lands on exactly that entry.
                    if (candidate == top) {
                        Pill(
                            stringResource(R.string.fork_recommended),
                            container = Accent,
                            content = Night,
                        )
                    }
                    // Marks every installed version, so several rows can carry this badge at once.
                    if (candidate.repo in installed) {
                        Pill(
                            stringResource(R.string.status_installed),
                            container = MaterialTheme.colorScheme.secondary,
                            content = Night,
                        )
                    }
                }
            }
        }
    }
}

/** Community rating for a fork from the device reports; "no reports" when untested. */
@Composable
private fun ratingText(fork: Fork): String = when {
    // A fork with no device reports shows the no-reports string instead of a zero tally.
    fork.reports.isEmpty() -> stringResource(R.string.fork_no_reports)
    else -> {
        // Great and playable both count as working, summed over all reports: reports of (great 2,
        // playable 1, broken 0) and (1, 0, 3) give 4 working and 3 broken.
        val works = fork.reports.sumOf { it.great + it.playable }
        val doesNot = fork.reports.sumOf { it.broken }
        stringResource(R.string.fork_rating, works, doesNot)
    }
}

/** The build to act on: the user's pick, else the installed fork, else the recommended one, else the first. */
@Composable
fun pickedFork(port: Port): Fork {
    // Subscribes to the install revision, so the fallback below follows installs and uninstalls.
    val manager = rememberInstallManager()
    val revision by manager.revision.collectAsStateWithLifecycle()
    val installed = remember(port, revision) { manager.installedFork(port) }
    // port.fork yields null when nothing is picked or the picked repo is not among the port's
    // forks, and the chain then falls through. first() throws on an empty forks list, so the ports
    // that reach this line must have at least one fork.
    return port.fork(PickedForks.repo(port))
        ?: installed
        ?: port.recommendedFork
        ?: port.forks.first()
}

/** One fork row; tapping it opens the repository. */
@Composable
fun ForkRow(fork: Fork, recommended: Boolean) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(12.dp)
    // Read here because the click handler needs a plain string; accessibility announces it as the
    // row's click action.
    val openRepoLabel = stringResource(R.string.fork_open_repo)
    // Rebuilt only when the context or fork changes; the page URL is the GitHub address formed
    // from the fork's repo.
    val openRepo = remember(context, fork) { {
        context.startSafely(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://github.com/${fork.repo}"),
            ),
        )
    } }
    // The row, not its pills, is the single clickable and focusable target. role = null leaves the
    // row without a button or radio role.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // One focus ring around the whole row, not its tiny icon and pills.
            .focusRing(shape)
            // Clip the ripple to the rounded shape.
            .clip(shape)
            .clickable(onClickLabel = openRepoLabel, role = null, onClick = openRepo)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Dot: accent for the recommended fork, dim otherwise.
        Box(
            modifier = Modifier
                .padding(end = 12.dp)
                .size(8.dp)
                .background(
                    color = if (recommended) {
                        // The accent dot marks the recommended fork; the others get a 20% white
                        // dot, so rows still align.
                        Accent
                    } else {
                        Color.White.copy(alpha = 0.2f)
                    },
                    shape = CircleShape,
                ),
        )
        // Takes the space left between the dot and the pills, so long repo names wrap instead of
        // pushing the pills off screen.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Fork names are optional.
            fork.name?.let { name ->
                Text(name, style = MaterialTheme.typography.bodyMedium)
            }
            // The repo is shown in the accent colour with an arrow, matching the row's
            // open-repository action.
            Text(
                "${fork.repo} ↗",
                style = MaterialTheme.typography.bodyLarge,
                color = Accent,
            )
            // Shows the release tag and asset name, or the no-release string when the fork has no
            // release.
            Text(
                fork.release?.let {
                    stringResource(R.string.fork_release, it.tag, it.asset.name)
                } ?: stringResource(R.string.no_release),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (recommended) {
                Pill(
                    stringResource(R.string.fork_recommended),
                    container = Accent,
                    content = Night,
                )
            }
            // official, dualScreen and testedOn each add a pill only when set; the tested-on
            // devices are joined with the default comma separator.
            if (fork.official) Pill(stringResource(R.string.fork_official))
            if (fork.dualScreen) Pill(stringResource(R.string.dual_screen))
            if (fork.testedOn.isNotEmpty()) {
                Pill(stringResource(R.string.fork_tested_on, fork.testedOn.joinToString()))
            }
        }
    }
}

/** Human sentence for one incompatibility verdict. */
@Composable
fun issueText(issue: CompatibilityIssue): String = when (issue) {
    is CompatibilityIssue.UnsupportedAbi ->
        stringResource(R.string.issue_abi, issue.required.joinToString())
    is CompatibilityIssue.AndroidTooOld ->
        stringResource(R.string.issue_sdk, AndroidDevice.versionName(issue.requiredSdk))
    // An object case is matched without is. As an expression with no else branch, this when
    // compiles only if the three cases cover every CompatibilityIssue. ABI lists are joined with
    // commas, and SDK levels are turned into version names.
    CompatibilityIssue.NoVulkan -> stringResource(R.string.issue_vulkan)
}
