/*
 * Shows notices from a NoticeCenter in two forms: a full-screen dialog for the center's current
 * notice and a card banner for its critical entry. rememberNoticeCenter builds one center per
 * context. NoticeOnOpen asks that center to check, then shows NoticeDialog while a notice is
 * present, and reports closing or opening the link back to the center. NoticeDialog handles D-pad,
 * gamepad and keyboard keys itself and passes the shared scroll state and content to the layout
 * for the current AppStyle. NoticeContent and SkinButton draw the message and link button in the
 * skin's shapes and colours.
 */
package io.github.obberel.recompa.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.notice.Notice
import io.github.obberel.recompa.data.AppLanguage
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.data.NoticeCenter
import io.github.obberel.recompa.ui.theme.LocalAppStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kept for as long as the composition keeps the same context, so a recomposition does not build a
 * new center; it is built from the application context rather than from the context itself.
 */
@Composable
fun rememberNoticeCenter(): NoticeCenter {
    val context = LocalContext.current
    return remember(context) { NoticeCenter(context.applicationContext) }
}

@Composable
fun NoticeOnOpen(center: NoticeCenter, enabled: Boolean = true) {
    val context = LocalContext.current
    // Collected with lifecycle awareness, so a new value from the center causes a recomposition
    // that shows or removes the dialog.
    val notice by center.notice.collectAsStateWithLifecycle()
    // The effect restarts only when center or enabled changes, so check runs once for each such
    // pair while enabled, not on every recomposition.
    LaunchedEffect(center, enabled) { if (enabled) center.check() }
    if (!enabled) return
    // The dialog exists only while the collected notice is non-null; both callbacks pass this
    // exact entry back to the center.
    notice?.let { entry ->
        NoticeDialog(
            notice = entry,
            onClose = { center.seen(entry) },
            onOpenLink = {
                entry.url?.let { context.startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                center.linkOpened(entry)
            },
        )
    }
}

@Composable
fun CriticalNoticeBanner(center: NoticeCenter, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Returns before drawing anything while the center has no critical entry.
    val entry = center.critical.collectAsStateWithLifecycle().value ?: return
    // The safeDrawing insets keep the card clear of system bars and cutouts, and the 16dp padding
    // adds a margin outside them.
    Card(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = entry.title ?: stringResource(R.string.notice_critical),
                style = MaterialTheme.typography.titleSmall,
            )
            // The message is chosen using the language value that AppLanguage gives for this
            // context.
            Text(entry.message(AppLanguage.current(context)))
            // The link button appears only when the entry has a URL; tapping it starts an
            // ACTION_VIEW intent and then reports linkOpened.
            entry.url?.let { url ->
                TextButton(
                    onClick = {
                        context.startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        center.linkOpened(entry)
                    },
                ) { NoticeDialogSingletons.openLink(this) }
            }
        }
    }
}

@Composable
fun NoticeDialog(notice: Notice, onClose: () -> Unit, onOpenLink: () -> Unit) {
    val context = LocalContext.current
    val language = AppLanguage.current(context)
    // usePlatformDefaultWidth = false lets the dialog fill the screen width, and
    // decorFitsSystemWindows = false lets the content draw behind the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val style = LocalAppStyle.current
        val skin = skinFor(style)
        val body = rememberScrollState()
        val scope = rememberCoroutineScope()
        // Remembered so the same requester stays attached to the Box across recompositions.
        val focusRequester = remember { FocusRequester() }
        // Wait for the first frame and a short delay before taking key focus.
        LaunchedEffect(Unit) {
            // Waiting for one frame gives the Box time to attach its focusRequester; runCatching
            // absorbs the exception that requestFocus throws if the requester is still unattached.
            withFrameNanos { }
            delay(250)
            runCatching { focusRequester.requestFocus() }
        }
        val title = notice.title ?: stringResource(R.string.notice_title)
        // Only "critical" and "warning" get a label; every other level gives null, and severity
        // reaches only the LIST and ARCADE layouts.
        val severity = when (notice.level) {
            "critical" -> stringResource(R.string.notice_critical)
            "warning" -> stringResource(R.string.notice_warning)
            else -> null
        }
        // Pairs of key glyph and label; the A label follows the same URL check that the confirm
        // keys use below.
        val hints = listOf(
            "▲ ▼" to stringResource(R.string.whats_new_scroll),
            "A" to stringResource(if (notice.url != null) R.string.notice_open_link else R.string.whats_new_ok),
        )
        // Wrapped in a lambda so each layout can place the same content inside its own frame.
        val content: @Composable ColumnScope.() -> Unit = {
            NoticeContent(notice, language, skin, onOpenLink)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent { event ->
                    val amount = (body.viewportSize * 0.6f).coerceAtLeast(200f)
                    // The step is 60% of the viewport height but never below 200 px; a 1000 px
                    // viewport scrolls by 600, and a 250 px viewport gives 150, which is raised to
                    // 200.
                    when {
                        event.key == Key.DirectionDown || event.key == Key.PageDown -> {
                            // Scrolling happens on KeyDown, and true is returned for both halves
                            // of the press, so focus never moves away from the Box.
                            if (event.type == KeyEventType.KeyDown) scope.launch { body.animateScrollBy(amount) }
                            true
                        }
                        event.key == Key.DirectionUp || event.key == Key.PageUp -> {
                            if (event.type == KeyEventType.KeyDown) scope.launch { body.animateScrollBy(-amount) }
                            true
                        }
                        event.key == Key.ButtonA || event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.DirectionCenter -> {
                            // The action runs once, on release; the KeyDown is also consumed, so
                            // neither half of the press reaches anything else.
                            if (event.type == KeyEventType.KeyUp) {
                                if (notice.url != null) onOpenLink() else onClose()
                            }
                            true
                        }
                        event.key == Key.ButtonB || event.key == Key.Back || event.key == Key.Escape -> {
                            // Closing happens on release, just like the confirm keys; all other
                            // keys return false and pass on unhandled.
                            if (event.type == KeyEventType.KeyUp) onClose()
                            true
                        }
                        else -> false
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // LIST and ARCADE receive the severity label and key hints in place of onClose; the
            // other styles receive onClose.
            when (style) {
                AppStyle.CLASSIC -> ClassicSettings(skin, onClose, title, body, content)
                AppStyle.SHELVES -> ShelvesSettings(skin, onClose, title, body, content)
                AppStyle.LIST -> ListSettings(skin, severity, title, hints, body, content)
                AppStyle.ARCADE -> ArcadeSettings(skin, severity, title, hints, body, content)
                AppStyle.MOSAIC -> MosaicSettings(skin, onClose, title, body, content)
                AppStyle.SHOWCASE -> ShowcaseSettings(skin, onClose, title, body, content)
            }
        }
    }
}

@Composable
private fun NoticeContent(
    notice: Notice,
    language: String,
    skin: SettingsSkin,
    onOpenLink: () -> Unit,
) {
    // Starts from the skin's help style but always uses white at 87% opacity, 15sp upright text
    // and a 22sp line height.
    val textStyle = skin.help.copy(
        color = Color.White.copy(alpha = 0.87f),
        fontSize = 15.sp,
        fontStyle = FontStyle.Normal,
        lineHeight = 22.sp,
    )
    // The skin's row colour becomes a clipped, padded panel only when it is not fully transparent;
    // otherwise no panel modifiers are added.
    val panel = skin.row.takeIf { it.alpha > 0f }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (panel != null)
                    Modifier
                        .clip(skin.shape)
                        .background(panel)
                        .padding(16.dp)
                else Modifier
            )
            .padding(horizontal = if (skin.inline) 24.dp else 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(notice.message(language), style = textStyle)
        // The button calls the same onOpenLink as the confirm keys in NoticeDialog.
        if (notice.url != null) {
            SkinButton(skin, stringResource(R.string.notice_open_link), onOpenLink)
        }
    }
}

@Composable
private fun SkinButton(skin: SettingsSkin, label: String, onClick: () -> Unit) {
    // The clip comes before the background so the fill follows the skin shape, and clickable comes
    // before the padding so the whole padded area responds to taps.
    val labelStyle = skin.label.copy(color = Color.White)
    Text(
        text = label,
        modifier = Modifier
            .clip(skin.shape)
            .background(skin.option)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        style = labelStyle,
    )
}
