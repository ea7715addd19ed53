package io.github.obberel.recompa.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestSettingsFocus(
    requesters: Map<String, FocusRequester>,
    focusedId: MutableState<String>,
) {
    // Wait a frame, then 250 ms, before moving focus to the current row.
    withFrameNanos { }
    delay(250)
    // A missing id leaves focus unchanged; a throw from requestFocus, such as from an unattached
    // requester, is swallowed.
    runCatching { requesters[focusedId.value]?.requestFocus() }
}
