package io.github.obberel.recompa.display

import android.app.Activity
import android.os.Build

/** The id of the display this activity is on. */
internal fun Activity.displayIdCompat(): Int =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display?.displayId ?: 0
  else @Suppress("DEPRECATION") windowManager.defaultDisplay.displayId
