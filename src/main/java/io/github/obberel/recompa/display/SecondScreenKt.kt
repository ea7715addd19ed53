@file:JvmName("SecondScreenKt")

package io.github.obberel.recompa.display

import android.app.Activity

/**
 * The id of the display this activity is on. An activity's window manager is bound to that display;
 * Activity.display is not used because Robolectric's activity contexts have none and throw.
 */
@Suppress("DEPRECATION")
internal fun Activity.displayIdCompat(): Int = windowManager.defaultDisplay.displayId
