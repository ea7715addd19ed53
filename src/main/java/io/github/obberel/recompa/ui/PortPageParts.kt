/*
 * Builds the pieces of a port's detail page from catalog data: the tab list, the stat chips, the
 * versions list and the community reports section, plus byte and count formatting helpers.
 * portTabs and portStats both resolve the shown fork through pickedFork, so every tab and stat
 * describes the same fork. Install state comes from the install manager, and its revision flow is
 * used as a remember key so that status and installed tag are re-read after each change. A new
 * report goes from ReportDialog to CatalogViewModel.reportSent, tagged with the fork's latest
 * release tag.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.DeviceReport
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.data.AndroidDevice
import io.github.obberel.recompa.ui.theme.LocalPalette
import java.text.NumberFormat

/**
 * The port page's tab strip. Gallery, files and versions are only offered
 * when the port has content for them; requirements, reports and forks are
 * always present.
 */
@Composable
fun portTabs(item: PortItem, imageWidth: Dp): List<PortTab> {
    val port = item.port
    // The fork picked here decides which assets, releases and fork-level reports the later tabs
    // show, so the Files and Versions tabs can appear or vanish when the picked fork changes.
    val fork = pickedFork(port)
    val screenshots = port.art?.screenshots.orEmpty()
    return buildList {
        if (screenshots.isNotEmpty()) {
            add(PortTab(stringResource(R.string.section_gallery)) {
                ScreenshotRow(screenshots, port.game, imageWidth)
            })
        }
        // Assets are looked up per fork, so a port whose other forks ship files still gets no
        // Files tab when the picked fork has none.
        val assets = port.assetsFor(fork)
        if (assets.isNotEmpty()) {
            add(PortTab(stringResource(R.string.section_files)) {
                AssetWizard(port, assets)
            })
        }
        add(PortTab(stringResource(R.string.section_requirements)) {
            Text(stringResource(R.string.req_abi, port.requirements.abi.joinToString()))
            Text(stringResource(R.string.req_sdk, AndroidDevice.versionName(port.requirements.minSdk)))
            if (port.requirements.vulkan) Text(stringResource(R.string.req_vulkan))
        })
        // The Versions tab needs a latest release; a fork with only history entries and a null
        // release gets no Versions tab.
        if (fork.release != null) {
            add(PortTab(stringResource(R.string.section_versions)) {
                VersionsSection(item, fork)
            })
        }
        add(PortTab(stringResource(R.string.section_reports)) {
            ReportsSection(port, fork)
        })
        add(PortTab(stringResource(R.string.section_forks)) {
            // Each fork gets one row, flagged when it equals the port's recommended fork.
            port.forks.forEach { ForkRow(it, it == port.recommendedFork) }
        })
    }
}

/**
 * The overview's at-a-glance stat strip: working % and report count come from
 * the report data via [reportSummary]; version, size, and download count are
 * plain display-only facts. Each stat is hidden independently when its source
 * data is missing rather than showing placeholder zeros.
 */
@Composable
fun portStats(item: PortItem): List<PortStat> {
    val port = item.port
    val manager = rememberInstallManager()
    // Collecting revision makes this composable recompose on every manager change, and passing it
    // as a remember key below forces status and installedTag to be recomputed then.
    val revision by manager.revision.collectAsStateWithLifecycle()
    val fork = pickedFork(port)
    val status = remember(port, fork, revision) { manager.status(port, fork) }
    val installedVersion = remember(port, fork, revision) { manager.installedTag(port, fork) }
    // The summary is not remembered, so it is recomputed on each recomposition.
    val summary = port.reportSummary()
    return buildList {
        // With no reports, both the working % and the report count are left out rather than shown
        // as 0.
        if (summary.total > 0) {
            add(PortStat("${summary.workingPercent}%", stringResource(R.string.stat_working)))
            add(PortStat(summary.total.toString(), stringResource(R.string.stat_reports)))
        }
        // Prefer whatever's actually on-device over the release's tag when
        // both exist.
        val versionText = (if (status.installed) installedVersion else null) ?: fork.release?.tag
        if (versionText != null) {
            // A single leading "v" is dropped and the text is capped at 16 characters, e.g.
            // "v1.4.2" shows as "1.4.2".
            add(PortStat(versionText.removePrefix("v").take(16), stringResource(R.string.stat_version)))
        }
        // A release without a known asset size adds no Size stat.
        fork.release?.asset?.size?.let { add(PortStat(sizeText(it), stringResource(R.string.stat_size))) }
        // A null or zero download count adds no Downloads stat.
        port.downloads?.takeIf { it > 0 }?.let {
            add(PortStat(countText(it), stringResource(R.string.stat_downloads)))
        }
    }
}

/** One at-a-glance fact: a short [value] over its [label]. */
data class PortStat(val value: String, val label: String)

/**
 * The picked fork's releases: the latest, then its history, each installable on its own; a
 * withdrawn release shows why instead of an install button.
 */
@Composable
fun VersionsSection(item: PortItem, fork: Fork) {
    val port = item.port
    val manager = rememberInstallManager()
    val revision by manager.revision.collectAsStateWithLifecycle()
    /**
     * Keyed on revision so the Installed pill and the hidden install button follow installs and
     * removals.
     */
    val installedTag = remember(port, fork, revision) { manager.installedTag(port, fork) }
    /**
     * The latest release comes first and distinctBy keeps the first entry per tag, so a history
     * entry repeating the latest tag appears once, with the Latest pill.
     */
    val releases = (listOfNotNull(fork.release) + fork.history).distinctBy { it.tag }
    Text(
        stringResource(R.string.versions_help),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    releases.forEach { release ->
        val blocked = fork.blockedReason(release.tag)
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(release.tag, style = MaterialTheme.typography.bodyLarge)
                    // The Latest pill marks only the entry that is fork.release itself.
                    if (release == fork.release) Pill(stringResource(R.string.version_latest))
                    if (release.tag == installedTag) Pill(stringResource(R.string.status_installed))
                }
                // A missing date or size is left out of the joined line; with both missing, the
                // line is empty.
                Text(
                    listOfNotNull(release.publishedAt?.take(10), release.asset.size?.let(::sizeText)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                blocked?.let {
                    // Without a reason, the generic blocked text with the tag is shown instead.
                    Text(
                        it.reason?.let { reason -> stringResource(R.string.status_blocked_reason, it.tag, reason) }
                            ?: stringResource(R.string.status_blocked, it.tag),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // Any other release, older ones included, gets an install button; a blocked release or
            // the installed tag gets none.
            if (blocked == null && release.tag != installedTag) {
                OutlinedButton(onClick = { manager.install(port, fork, release) }, modifier = Modifier.focusRing()) {
                    Text(stringResource(R.string.version_install))
                }
            }
        }
    }
}

/**
 * Community reports: per device for the port, then for the picked [fork] when there are
 * several; "add a report" sends one and shows it at once through [CatalogViewModel.reportSent].
 */
@Composable
fun ReportsSection(port: Port, fork: Fork) {
    val model = viewModel<CatalogViewModel>()
    // The model name is read once and kept while this section stays composed.
    val device = remember { AndroidDevice.modelName() }
    // Controls whether the report dialog is shown; the flag is local, so it resets when the
    // section leaves the composition.
    var reporting by remember { mutableStateOf(false) }
    val summary = port.reportSummary()
    Text(
        if (summary.total > 0) stringResource(R.string.reports_summary, summary.workingPercent, summary.total)
        else stringResource(R.string.reports_empty),
        style = MaterialTheme.typography.bodyMedium,
    )
    ReportRows(port.reports, device)
    // The per-fork block appears only when the port has more than one fork.
    if (port.forks.size > 1) {
        Text(
            stringResource(R.string.reports_for_fork, forkLabel(fork)),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // The empty message is needed because ReportRows renders nothing for an empty list.
        if (fork.reports.isEmpty()) Text(stringResource(R.string.reports_none), style = MaterialTheme.typography.bodySmall)
        ReportRows(fork.reports, device)
    }
    Text(
        stringResource(R.string.reports_help_direct),
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OutlinedButton(onClick = { reporting = true }, modifier = Modifier.focusRing()) {
        Text(stringResource(R.string.reports_add))
    }
    if (reporting) {
        // The version passed is this device's OS version, derived from its SDK level.
        ReportDialog(
            port = port,
            fork = fork,
            device = device,
            version = AndroidDevice.versionName(Build.VERSION.SDK_INT),
            feedbackUrls = LocalFeedbackUrls.current,
            onSent = { result, deviceModel, _ ->
                model.reportSent(port.id, fork.repo, deviceModel, result, fork.release?.tag)
            },
            onDismiss = { reporting = false },
        )
    }
}

/** One line per device, this device first, with its counts and the last tag it tested. */
@Composable
private fun ReportRows(reports: List<DeviceReport>, device: String) {
    // Sorting by a Boolean descending puts true first, so rows for this device, matched ignoring
    // case, lead; the sort is stable, so the other rows keep their order.
    reports.sortedByDescending { it.device.equals(device, ignoreCase = true) }.forEach { report ->
        val mine = report.device.equals(device, ignoreCase = true)
        Column(Modifier.padding(vertical = 2.dp)) {
            Text(
                if (mine) stringResource(R.string.reports_this_device, report.device) else report.device,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                listOfNotNull(
                    stringResource(R.string.reports_great, report.great),
                    stringResource(R.string.reports_playable, report.playable),
                    stringResource(R.string.reports_broken, report.broken),
                    report.lastTag?.let { stringResource(R.string.reports_last_tag, it) },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Renders [portStats] as a wrapping row of compact chips.
 */
@Composable
fun PortStats(
    item: PortItem,
    containerColor: Color = Color.White.copy(alpha = 0.08f),
    valueStyle: TextStyle = MaterialTheme.typography.titleLarge,
    labelColor: Color = Color.White.copy(alpha = 0.7f),
) {
    // The palette supplies the chip corner radius, so the chips follow the theme's corner setting.
    val palette = LocalPalette.current
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        portStats(item).forEach { stat ->
            Column(
                Modifier
                    .background(containerColor, RoundedCornerShape(palette.corner))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The value is held to one line so long values do not make a chip taller than its
                // neighbours.
                Text(stat.value, style = valueStyle, maxLines = 1)
                Text(
                    stat.label,
                    style = MaterialTheme.typography.labelMedium,
                    color = labelColor,
                )
            }
        }
    }
}

/**
 * Bytes -> human label: >=10 GiB as whole GB, else MiB/KiB, with half-up
 * rounding and at least 1 KB.
 */
fun sizeText(bytes: Long): String = when {
    // Sizes from 10 GiB upward: adding half a GiB before the shift rounds half-up, e.g. 10.5 GiB
    // gives (10.5+0.5) GiB shr 30 = 11 GB.
    bytes >= 10L shl 30 -> "${(bytes + (1 shl 29)) shr 30} GB"
    // From 1 MiB up to just under 10 GiB sizes are shown in MB, e.g. 1,572,864 bytes (1.5 MiB)
    // plus 524,288 shifted by 20 gives 2 MB; below that the KB branch rounds the same way and
    // clamps to at least 1, so 100 bytes gives (100+512) shr 10 = 0, shown as 1 KB.
    bytes >= 1 shl 20 -> "${(bytes + (1 shl 19)) shr 20} MB"
    else -> "${((bytes + (1 shl 9)) shr 10).coerceAtLeast(1)} KB"
}

/** 36800 -> "36,800" via the default locale's grouping. */
fun countText(count: Long): String =
    NumberFormat.getIntegerInstance().format(count)
