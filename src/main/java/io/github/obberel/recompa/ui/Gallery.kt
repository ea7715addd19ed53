/*
 * Shows a game's screenshots as a horizontal row of cropped thumbnails and, when one is clicked,
 * opens a full-screen dialog pager at that image. ScreenshotRow holds the only shared state, the
 * index of the opened image, and passes it to GalleryViewer as the start page. Closing the viewer
 * by button, key or dialog dismissal clears that index, which removes the dialog. Key presses
 * inside the viewer go through scrollBy, which clamps the target page and animates the pager on a
 * coroutine scope tied to the dialog.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import io.github.obberel.recompa.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared by focusRing and clip so both use the same 10 dp corners.
 */
private val ShotShape = RoundedCornerShape(10.dp)

/**
 * Horizontal strip of 16:9 screenshots; clicking one opens a full-screen pager
 * where left/right (or L1/R1) browses and B or Escape closes.
 */
@Composable
fun ScreenshotRow(urls: List<String>, game: String, height: Dp) {
    // Null means the viewer is closed, and a number is the page it opens on. rememberSaveable
    // keeps this value when the activity is recreated, such as on rotation, so an open viewer
    // stays open.
    var openAt by rememberSaveable { mutableStateOf<Int?>(null) }

    LazyRow(
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The index is 0-based, so the description gets index + 1. The third of five screenshots
        // is described as image 3 of 5 through the gallery_image string.
        itemsIndexed(urls) { index, url ->
            AsyncImage(
                model = url,
                contentDescription = stringResource(R.string.gallery_image, game, index + 1, urls.size),
                modifier = Modifier
                    .height(height)
                    .aspectRatio(16f / 9f)
                    .focusRing(ShotShape)
                    .clip(ShotShape)
                    .background(Color.White.copy(alpha = 0.06f))
                    .clickable { openAt = index },
                contentScale = ContentScale.Crop,
            )
        }
    }

    // The dialog is composed only while openAt holds an index. onClose sets it back to null, which
    // drops the dialog from composition.
    openAt?.let { startPage ->
        GalleryViewer(
            urls = urls,
            game = game,
            startPage = startPage,
            onClose = { openAt = null },
        )
    }
}

@Composable
private fun GalleryViewer(
    urls: List<String>,
    game: String,
    startPage: Int,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the content fill the whole screen instead of a
    // narrower centered window. onDismissRequest sends system back and other dismissals to the
    // same onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // initialPage is read only when this state is first created, which happens each time the
        // dialog opens. pageCount is a lambda, so the pager reads urls.size when it needs the
        // count.
        val pagerState = rememberPagerState(initialPage = startPage, pageCount = { urls.size })
        val scope = rememberCoroutineScope()
        val focusRequester = remember { FocusRequester() }
        // The dialog opens as a new window; take focus so key events reach the pager.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events reach this point, so each press moves once rather than
                    // once on down and again on up. Returning true consumes the event; returning
                    // false lets it continue to other handlers.
                    when (event.key) {
                        Key.DirectionRight, Key.ButtonR1 -> {
                            scrollBy(pagerState, urls, scope, 1); true
                        }
                        Key.DirectionLeft, Key.ButtonL1 -> {
                            scrollBy(pagerState, urls, scope, -1); true
                        }
                        // Closing clears openAt in ScreenshotRow, which removes this dialog.
                        Key.ButtonB, Key.Escape -> { onClose(); true }
                        else -> false
                    }
                }
                .focusable(),
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { index ->
                val description =
                    stringResource(R.string.gallery_image, game, index + 1, urls.size)
                // Fit keeps the whole screenshot visible, with the black box background filling
                // the unused space, unlike the cropped thumbnails in the row.
                AsyncImage(
                    model = urls[index],
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }

            // Overlay on top of the pages: a close button and a page counter.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(16.dp),
            ) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.TopEnd),
                    colors = IconButtonDefaults.iconButtonColors(containerColor = panel),
                ) { GallerySingletons.closeIcon() }
                // The counter is shown only when there is more than one image. It displays the
                // page 1-based, so page index 2 of 5 reads "3 / 5".
                if (urls.size > 1) {
                    Text(
                        text = "${pagerState.currentPage + 1} / ${urls.size}",
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .background(panel, CircleShape)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * Moves the pager one page per key press, in the direction given by the sign of delta, without
 * leaving the valid page range.
 */
private fun scrollBy(
    pagerState: PagerState,
    urls: List<String>,
    scope: CoroutineScope,
    delta: Int,
) {
    // Clamping keeps the target inside the list. On page 0 with delta -1 the target stays 0, and
    // on the last of 5 pages with delta 1 it stays 4.
    val target = (pagerState.currentPage + delta).coerceIn(0, urls.lastIndex)
    // animateScrollToPage suspends, so it must run in a coroutine, here launched on the dialog's
    // remembered scope from the synchronous key handler. That scope is cancelled when the dialog
    // leaves composition.
    scope.launch { pagerState.animateScrollToPage(target) }
}
