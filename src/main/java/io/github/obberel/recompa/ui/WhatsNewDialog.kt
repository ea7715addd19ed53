package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.update.Inline
import io.github.obberel.recompa.core.update.NotesBlock
import io.github.obberel.recompa.data.AppLanguage
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.data.WhatsNew
import io.github.obberel.recompa.ui.theme.LocalAppStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "What's new" panel: shows the running version's release notes after an
 * update, in the chrome of the current style's Settings page. ▲/▼ (and page
 * keys) scroll the body; `A`, Enter and the D-pad center dismiss it. Links in
 * the notes are only followed by pointer/touch input.
 */

/** Whether the update panel should open: notes are due for this version and
 *  the welcome flow has already been seen. */
@Composable
fun rememberWhatsNewDue(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // Evaluated once per context, so a later markSeen does not flip this value until the
        // context changes. welcomeSeen is only consulted when notes are due.
        WhatsNew(context).due() && welcomeSeen(context)
    }
}

/**
 * Hosts the What's-new panel while [visible]; dismissing it marks the
 * version as seen before calling [onDismiss].
 */
@Composable
fun WhatsNewOnUpdate(visible: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val wn = remember(context) { WhatsNew(context) }
    // The instance is remembered before the visibility check, so the dialog and markSeen use the
    // same object across visibility changes.
    if (!visible) return
    WhatsNewDialog(wn, onDismiss = {
        wn.markSeen()
        onDismiss()
    })
}

/**
 * The release-notes dialog. Closes immediately when there is no version or
 * no notes for it; otherwise renders the notes inside the style's Settings
 * chrome with key-driven scrolling and dismissal.
 */
@Composable
fun WhatsNewDialog(whatsNew: WhatsNew, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val version = whatsNew.version
    // Keyed on whatsNew only, so a language change while this instance is held does not reload the
    // notes.
    val notes = remember(whatsNew) { whatsNew.notes(AppLanguage.current(context)) }
    // The early close still goes through the host's onDismiss, so with an empty note list the
    // version is marked seen and the panel does not come back.
    if (version == null || notes.isEmpty()) {
        // No notes for this build: close right away.
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val style = LocalAppStyle.current
        val skin = skinFor(style)
        val scroll = rememberScrollState()
        val scope = rememberCoroutineScope()
        val root = remember { FocusRequester() }
        // Request focus one frame and a short beat after the window opens.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            delay(250)
            // requestFocus throws when the requester is not attached yet. Catching it leaves the
            // panel without key focus instead of crashing.
            runCatching { root.requestFocus() }
        }
        val title = stringResource(R.string.whats_new_title)
        val versionLabel = "Recompa $version"
        // The two action hints shown by the styles with a footer.
        val actions = listOf(
            "\u25B2 \u25BC" to stringResource(R.string.whats_new_scroll),
            "A" to stringResource(R.string.whats_new_ok),
        )
        // The version line goes on top of the notes only for skins that are not inline.
        val notesColumn: @Composable ColumnScope.() -> Unit =
            { NotesContent(notes, skin, versionLabel.takeUnless { skin.inline }) }
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(root)
                .focusable()
                .onPreviewKeyEvent { ev ->
                    // Scroll by most of a viewport, but at least 200 px.
                    val step = (scroll.viewportSize * 0.6f).coerceAtLeast(200f)
                    // For example, a 1000 px viewport moves 600 px per press, and a 300 px
                    // viewport gives 180, which is raised to 200.
                    when (ev.key) {
                        Key.DirectionDown, Key.PageDown -> {
                            // Scrolling acts on KeyDown so a held key keeps scrolling through
                            // repeats.
                            if (ev.type == KeyEventType.KeyDown) scope.launch {
                                scroll.animateScrollBy(step)
                            }
                            // Both KeyDown and KeyUp are consumed, so these keys never reach focus
                            // navigation behind the panel.
                            true
                        }
                        Key.DirectionUp, Key.PageUp -> {
                            if (ev.type == KeyEventType.KeyDown) scope.launch {
                                scroll.animateScrollBy(-step)
                            }
                            true
                        }
                        Key.ButtonA, Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // Closing on KeyUp means the KeyDown of the same press was already
                            // consumed here, so the whole press stays inside the dialog.
                            if (ev.type == KeyEventType.KeyUp) onDismiss()
                            true
                        }
                        else -> false
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            when (style) {
                AppStyle.CLASSIC -> ClassicSettings(skin, onDismiss, title, scroll, notesColumn)
                AppStyle.SHELVES -> ShelvesSettings(skin, onDismiss, title, scroll, notesColumn)
                // LIST and ARCADE take the version label and footer hints; the other styles get
                // onDismiss instead.
                AppStyle.LIST -> ListSettings(skin, versionLabel, title, actions, scroll, notesColumn)
                AppStyle.ARCADE -> ArcadeSettings(skin, versionLabel, title, actions, scroll, notesColumn)
                AppStyle.MOSAIC -> MosaicSettings(skin, onDismiss, title, scroll, notesColumn)
                AppStyle.SHOWCASE -> ShowcaseSettings(skin, onDismiss, title, scroll, notesColumn)
            }
        }
    }
}

/**
 * The release notes themselves, in a single column: headings, paragraphs and
 * bullets, with an optional [eyebrow] line on top.
 */
@Composable
private fun NotesContent(list: List<NotesBlock>, skin: SettingsSkin, eyebrow: String?) {
    val base = skin.help.copy(color = Color.White.copy(alpha = 0.87f), fontSize = 15.sp, fontStyle = FontStyle.Normal, lineHeight = 22.sp)
    val highlight = if (skin.inline) skin.optionSelectedText else skin.accent
    val head = skin.label.copy(color = highlight)
    val linkStyle = TextLinkStyles(SpanStyle(color = highlight, textDecoration = TextDecoration.Underline))
    // The skin's row color backs the notes only when it is not fully transparent.
    val rowBg = skin.row.takeIf { it.alpha > 0f }
    val rowModifier = Modifier.fillMaxWidth()
        .then(if (rowBg != null) Modifier.clip(skin.shape).background(rowBg).padding(16.dp) else Modifier)
    Column(
        modifier = rowModifier.padding(horizontal = if (skin.inline) 24.dp else 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (eyebrow != null) Text(eyebrow, style = skin.help)
        list.forEachIndexed { i, b ->
            when (b) {
                // Headings follow the skin's uppercase setting; all but the first get extra top space.
                is NotesBlock.Heading -> Text(
                    annotated(b.text, uppercase = skin.uppercase, links = linkStyle),
                    style = head,
                    modifier = if (i > 0) Modifier.padding(top = 8.dp) else Modifier,
                )
                is NotesBlock.Paragraph -> Text(
                    annotated(b.text, uppercase = false, links = linkStyle),
                    style = base,
                )
                is NotesBlock.Bullet -> Row(verticalAlignment = Alignment.Top) {
                    // The skin's own bullet marker when it has one, a dot otherwise.
                    Text(skin.marker?.takeIf { it.isNotBlank() } ?: "\u2022", style = base.copy(color = highlight))
                    Spacer(Modifier.width(10.dp))
                    // The weight lets long bullet text wrap beside the marker instead of pushing
                    // it aside.
                    Text(annotated(b.text, uppercase = false, links = linkStyle), style = base, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Renders a block's inline runs into one [AnnotatedString]: a link → a URL
 * link styled by [links], bold → white and heavier, code → monospace.
 */
private fun annotated(
    inlines: List<Inline>,
    uppercase: Boolean,
    links: TextLinkStyles,
): AnnotatedString = buildAnnotatedString {
    for (inline in inlines) {
        // Casing is applied per run before styling, so link and style boundaries are unchanged.
        val t = if (uppercase) inline.text.uppercase() else inline.text
        val url = inline.url
        // Order sets precedence. A link ignores bold and code, and a bold run that is also code
        // renders only bold.
        when {
            url != null -> withLink(LinkAnnotation.Url(url, styles = links)) { append(t) }
            inline.bold -> withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) { append(t) }
            inline.code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(t) }
            else -> append(t)
        }
    }
}
