/*
 * Provides a lazily built cup icon and a Context extension that opens a fixed web link with an
 * ACTION_VIEW intent, launching it through startSafely rather than calling startActivity directly.
 */
package io.github.obberel.recompa.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

private const val KOFI_URL = "https://ko-fi.com/example-dev"

// Ko-fi cup icon, built once on first use.
val KofiCup: ImageVector by lazy {
    // The viewport is 24 by 24 units drawn at 24dp, so one path unit is one dp.
    ImageVector.Builder("KofiCup", 24.dp, 24.dp, 24f, 24f).addPath(
        fill = SolidColor(Color.Black),
        pathData = addPathNodes(
            "M20,3H4v10c0,2.21 1.79,4 4,4h6c2.21,0 4,-1.79 4,-4v-3h2c1.11,0 2,-0.9 2,-2V5c0,-1.11 -0.89,-2 -2,-2zM20,8h-2V5h2v3zM2,21h18v-2H2v2z",
        ),
    ).build()
}

fun Context.openKofi() {
    startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(KOFI_URL)))
}
