package io.github.obberel.recompa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.ui.theme.LocalAppStyle
import io.github.obberel.recompa.ui.theme.paletteOf

/** The settings look of [style], from its palette and the theme's type. */
@Composable
fun skinFor(style: AppStyle): SettingsSkin {
    val p = paletteOf(style)
    val type = MaterialTheme.typography
    // List and Arcade lay rows out inline on the bare background; the others use tinted cards.
    val inline = style == AppStyle.LIST || style == AppStyle.ARCADE
    val onText = stringResource(R.string.settings_on)
    val offText = stringResource(R.string.settings_off)
    return SettingsSkin(
        shape = RoundedCornerShape(p.corner),
        title = type.headlineSmall.copy(color = p.text),
        label = type.titleMedium.copy(color = p.text),
        help = type.bodySmall.copy(color = p.muted),
        accent = p.accent,
        row = if (inline) Color.Transparent else Color.White.copy(alpha = 0.06f),
        rowFocused = p.accent.copy(alpha = 0.18f),
        focusBorder = p.accent,
        option = Color.White.copy(alpha = 0.08f),
        optionText = p.text,
        optionSelected = if (inline) Color.Transparent else p.accent,
        optionSelectedText = if (inline) p.accent else p.onAccent,
        inline = inline,
        uppercase = style == AppStyle.ARCADE || style == AppStyle.SHOWCASE,
        marker = when (style) {
            AppStyle.ARCADE -> "\u25B6"
            AppStyle.LIST -> "\u203A"
            else -> null
        },
        divider = if (style == AppStyle.LIST) p.muted.copy(alpha = 0.25f) else null,
        switch = { on ->
            if (inline) {
                Text(if (on) onText else offText, style = type.labelLarge, color = if (on) p.accent else p.muted)
            } else {
                Switch(
                    checked = on,
                    onCheckedChange = null,
                    colors = SwitchDefaults.colors(checkedTrackColor = p.accent, checkedThumbColor = p.onAccent),
                )
            }
        },
    )
}

/** A panel with a title, a close button and a scrolling body, placed by [align] at [width]. */
@Composable
private fun PanelFrame(
    skin: SettingsSkin,
    onClose: () -> Unit,
    title: String,
    scroll: ScrollState,
    align: Alignment,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = align,
    ) {
        Column(modifier.background(paletteOf(LocalAppStyle.current).night, skin.shape).padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (skin.uppercase) title.uppercase() else title, Modifier.weight(1f), style = skin.title)
                IconButton(onClick = onClose, modifier = Modifier.focusRing(CircleShape)) {
                    Icon(Icons.Filled.Close, stringResource(R.string.dismiss), tint = skin.accent)
                }
            }
            Column(
                Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(scroll).padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

/** Classic: a rounded card in the middle of the screen. */
@Composable
fun ClassicSettings(skin: SettingsSkin, onClose: () -> Unit, title: String, scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) =
    PanelFrame(skin, onClose, title, scroll, Alignment.Center, Modifier.widthIn(max = 640.dp).fillMaxWidth(0.92f).padding(vertical = 24.dp), content)

/** Shelves: a full-height sheet along the end edge, like a TV launcher's side panel. */
@Composable
fun ShelvesSettings(skin: SettingsSkin, onClose: () -> Unit, title: String, scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) =
    PanelFrame(skin, onClose, title, scroll, Alignment.CenterEnd, Modifier.widthIn(max = 520.dp).fillMaxWidth(0.9f).fillMaxHeight(), content)

/** Mosaic: a square-cornered tile spanning the screen under an accent bar. */
@Composable
fun MosaicSettings(skin: SettingsSkin, onClose: () -> Unit, title: String, scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) =
    Box(Modifier.fillMaxSize()) {
        PanelFrame(skin, onClose, title, scroll, Alignment.TopCenter, Modifier.fillMaxSize().padding(top = 6.dp), content)
        Box(Modifier.fillMaxWidth().height(6.dp).background(skin.accent))
    }

/** Showcase: a narrow centred card, like a museum label. */
@Composable
fun ShowcaseSettings(skin: SettingsSkin, onClose: () -> Unit, title: String, scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) =
    PanelFrame(skin, onClose, title, scroll, Alignment.Center, Modifier.widthIn(max = 560.dp).fillMaxWidth(0.9f).padding(vertical = 32.dp), content)

/** List: a plain rail beside the rows, with key hints at the bottom. */
@Composable
fun ListSettings(skin: SettingsSkin, label: String?, title: String, hints: List<Pair<String, String>>, scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) {
    val p = paletteOf(AppStyle.LIST)
    SideTabsFrame(
        SideTabsSkin(skin.label, p.night.copy(alpha = 0.9f), p.accent, marker = skin.marker, background = { Box(Modifier.matchParentSize().background(p.night)) }),
        skin, label, title, hints, scroll, content,
    )
}

/** Arcade: the same rail over the synthwave backdrop, in capitals. */
@Composable
fun ArcadeSettings(skin: SettingsSkin, label: String?, title: String, hints: List<Pair<String, String>>, scroll: ScrollState, content: @Composable ColumnScope.() -> Unit) {
    val p = paletteOf(AppStyle.ARCADE)
    SideTabsFrame(
        SideTabsSkin(skin.label, Color.Black.copy(alpha = 0.55f), p.secondary, uppercase = true, marker = skin.marker, background = synthwaveBackgroundSkin),
        skin, label, title, hints, scroll, content,
    )
}

@Composable
private fun SideTabsFrame(
    tabs: SideTabsSkin,
    skin: SettingsSkin,
    label: String?,
    title: String,
    hints: List<Pair<String, String>>,
    scroll: ScrollState,
    content: @Composable ColumnScope.() -> Unit,
) {
    fun cased(text: String) = if (tabs.uppercase) text.uppercase() else text
    Box(Modifier.fillMaxSize().then(tabs.frame)) {
        tabs.background(this)
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.weight(1f)) {
                // The rail names the panel: the label (severity, version) over the selected title.
                Column(
                    Modifier.width(200.dp).fillMaxHeight().background(tabs.railColor).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    label?.let { Text(cased(it), style = tabs.tabText.copy(color = skin.help.color)) }
                    Text(
                        listOfNotNull(tabs.marker, cased(title)).joinToString(" "),
                        style = tabs.tabText.copy(color = tabs.selectedColor),
                    )
                }
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(scroll).padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = content,
                )
            }
            Row(
                Modifier.fillMaxWidth().background(tabs.railColor).padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                hints.forEach { (key, text) ->
                    Text("$key  ${cased(text)}", style = skin.help.copy(color = skin.optionText))
                }
            }
        }
    }
}
