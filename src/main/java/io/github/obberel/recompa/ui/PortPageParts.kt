package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.R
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
    val fork = pickedFork(port)
    val screenshots = port.art?.screenshots.orEmpty()
    return buildList {
        if (screenshots.isNotEmpty()) {
            add(PortTab(stringResource(R.string.section_gallery)) {
                ScreenshotRow(screenshots, port.game, imageWidth)
            })
        }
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
        // Without a release on the picked fork there is nothing to list, so the versions tab is
        // omitted.
        if (fork.release != null) {
            add(PortTab(stringResource(R.string.section_versions)) {
                VersionsSection(item, fork)
            })
        }
        add(PortTab(stringResource(R.string.section_reports)) {
            ReportsSection(port, fork)
        })
        add(PortTab(stringResource(R.string.section_forks)) {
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
    val revision by manager.revision.collectAsStateWithLifecycle()
    val fork = pickedFork(port)
    // Keying on revision makes status and the installed tag recompute whenever the install
    // manager's revision changes, not only when port or fork change.
    val status = remember(port, fork, revision) { manager.status(port, fork) }
    val installedVersion = remember(port, fork, revision) { manager.installedTag(port, fork) }
    val summary = reportSummary(port)
    return buildList {
        // With no reports, both the working and report chips are left out, so "0%" never appears.
        if (summary.total > 0) {
            add(PortStat("${summary.workingPercent}%", stringResource(R.string.stat_working)))
            add(PortStat(summary.total.toString(), stringResource(R.string.stat_reports)))
        }
        // Prefer whatever's actually on-device over the release's tag when
        // both exist.
        val versionText = (if (status.installed) installedVersion else null) ?: fork.release?.tag
        if (versionText != null) {
            // The value line is limited to one line, so the leading "v" is dropped and the text is
            // capped at 16 characters.
            add(PortStat(versionText.removePrefix("v").take(16), stringResource(R.string.stat_version)))
        }
        fork.release?.asset?.size?.let { add(PortStat(sizeText(it), stringResource(R.string.stat_size))) }
        // A download count of zero is hidden like a missing one.
        port.downloads?.takeIf { it > 0 }?.let {
            add(PortStat(countText(it), stringResource(R.string.stat_downloads)))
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
    // Adding half a GiB (1 shl 29) before the shift rounds half-up: 10.5 GiB shows as "11 GB".
    // Anything below 10 GiB falls through to MB, so 9 GiB shows as "9216 MB".
    bytes >= 10L shl 30 -> "${(bytes + (1 shl 29)) shr 30} GB"
    // Half a MiB is added the same way, so 1.5 MiB shows as "2 MB". Below 1 MiB the KB branch can
    // still round up to "1024 KB", for example at 1,048,064 bytes.
    bytes >= 1 shl 20 -> "${(bytes + (1 shl 19)) shr 20} MB"
    else -> "${((bytes + (1 shl 9)) shr 10).coerceAtLeast(1)} KB"
}

/** 36800 -> "36,800" via the default locale's grouping. */
fun countText(count: Long): String =
    NumberFormat.getIntegerInstance().format(count)
