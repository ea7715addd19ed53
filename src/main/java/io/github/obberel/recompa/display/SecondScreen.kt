package io.github.obberel.recompa.display

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display

import io.github.obberel.recompa.data.UserPrefs
import io.github.obberel.recompa.ui.PortItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The second screen: while the library runs on this display, a [SecondScreenActivity] can show the
 * selected port on another connected display.
 *
 * This class owns the state that outlives that activity: which port is selected or opened, the
 * library's current list, when the user last gave input, and whether the companion is visible.
 * The companion's content only reads it and draws it.
 *
 * The other display is optional: without one, nothing is launched. A display listener picks up
 * displays that appear or go away while the host is attached.
 */
class SecondScreen(
  private val context: Context,
  private val prefs: UserPrefs,
) {

  private val displays =
    context.getSystemService(DisplayManager::class.java)
  /**
   * Main.immediate and the main-looper listener handler keep update and every field here on the
   * main thread, so they need no locking.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  // The focused item. `null` means nothing is focused.
  private val _selected = MutableStateFlow<PortItem?>(null)
  val selected = _selected.asStateFlow()
  fun select(item: PortItem?) { _selected.value = item }

  // The item that has been opened, as opposed to merely selected.
  private val _opened = MutableStateFlow<PortItem?>(null)
  val opened = _opened.asStateFlow()
  fun open(item: PortItem?) { _opened.value = item }

  // What the library has right now, published by the library screen in the order it shows it.
  private val _items = MutableStateFlow<List<PortItem>>(emptyList())
  val items = _items.asStateFlow()
  fun setItems(items: List<PortItem>) { _items.value = items }

  // Uptime of the last user input.
  private val _lastInput = MutableStateFlow(SystemClock.uptimeMillis())
  val lastInput = _lastInput.asStateFlow()

  /** Whether the companion activity is currently visible on the other display. */
  private val _showing = MutableStateFlow(false)
  val showing = _showing.asStateFlow()

  // The attached library activity, the companion activity at most one at a time, and the display
  // the companion was launched on.
  private var host: Activity? = null
  private var companion: SecondScreenActivity? = null
  private var companionDisplay: Int? = null

  private var watch: Job? = null

  /** Registered in [attach] and unregistered in [detach]. */
  private val listener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(id: Int) = update()
    override fun onDisplayRemoved(id: Int) = update()
    override fun onDisplayChanged(id: Int) = update()
  }

  /** Keys that keep the companion closed while any of them is present. */
  private val holds = mutableSetOf<Any>()

  /** The UI calls this on user input. */
  fun onInput() {
    val now = SystemClock.uptimeMillis()
    // Input can arrive on every focus change and on auto-repeat, so publish at most once a second.
    if (now - _lastInput.value > 1_000) _lastInput.value = now
  }

  /**
   * Attaches the library activity that launches the companion, starts listening for displays and
   * follows the second-screen setting.
   */
  fun attach(activity: Activity) {
    host = activity
    onInput()
    displays.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
    // Cancel any earlier collector so that repeated attach calls leave exactly one.
    watch?.cancel()
    watch = scope.launch {
      // Re-evaluate whenever the setting changes, so turning it off closes the companion.
      prefs.secondScreen.collect { update() }
    }
  }

  /**
   * Detaches the host if it is the attached one, stops listening and closes the companion, which
   * could otherwise outlive its host.
   */
  fun detach(activity: Activity) {
    // Only the attached host detaches. If another activity attached meanwhile, a late detach from
    // the previous one leaves the new host alone.
    if (host !== activity) return
    host = null
    watch?.cancel()
    displays.unregisterDisplayListener(listener)
    close()
  }

  /** Adds or removes a reason to keep the companion closed. */
  fun hold(key: Any, on: Boolean) {
    // add and remove report whether the set changed, so a duplicate hold or the release of an
    // absent key does not run update again.
    val changed = if (on) holds.add(key) else holds.remove(key)
    if (changed) update()
  }

  /**
   * Opens the companion on another display when the setting is on and nothing holds it off, and
   * closes it otherwise. Does nothing if the target display has not changed.
   */
  fun update() {
    val host = host ?: return
    val display = if (prefs.secondScreen.value && holds.isEmpty()) otherDisplay(host) else null
    // Both sides are null when nothing is open and nothing is wanted, so repeated display or
    // setting events do nothing. A different id closes the old companion before starting the new
    // one.
    if (companionDisplay != display?.displayId) {
      // Only record the display if the launch went through.
      close()
      // startActivity only queues the launch, so companionDisplay is set before the new activity's
      // onCreate asks wanted(). close() ran first, so a refused launch leaves it null.
      if (display != null && start(host, display)) companionDisplay = display.displayId
    }
  }

  /**
   * Brings the library activity back to the front with `SINGLE_TOP | REORDER_TO_FRONT`, so no new
   * instance is created.
   */
  fun refocusLibrary() {
    val host = host ?: return
    val intent = Intent(host, host::class.java).addFlags(
      Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
    )
    // A refused start is ignored, and focus stays where it is.
    try { host.startActivity(intent) } catch (_: RuntimeException) { }
  }

  /** Whether this activity is on the display the companion was launched for. */
  internal fun wanted(activity: SecondScreenActivity): Boolean =
    host != null && companionDisplay != null && companionDisplay == activity.displayIdCompat()

  internal fun onCreated(activity: SecondScreenActivity) {
    companion = activity
  }

  /** Tracks the current companion's visibility. */
  internal fun onVisible(activity: SecondScreenActivity, visible: Boolean) {
    // A replaced companion's late onStop must not mark the current one hidden.
    if (companion === activity) _showing.value = visible
  }

  /** Clears state when the current companion goes away on its own, e.g. through Back. */
  internal fun onDestroyed(activity: SecondScreenActivity) {
    if (companion !== activity) return
    companion = null
    companionDisplay = null
    _showing.value = false
  }

  private fun close() {
    companion?.finish()
    companion = null
    companionDisplay = null
    _showing.value = false
  }

  private fun otherDisplay(activity: Activity): Display? {
    val hostDisplayId = activity.displayIdCompat()
    // The first other display that is valid and not off wins, in the order DisplayManager returns
    // them.
    return displays.getDisplays().firstOrNull {
      it.displayId != hostDisplayId && it.isValid && it.state != Display.STATE_OFF
    }
  }

  /**
   * Launches the companion activity on [display]. Returns false if the system refused, so nothing
   * is recorded for a companion that never comes up.
   */
  private fun start(activity: Activity, display: Display): Boolean {
    val options = ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId)
    // Its own task, so it can live on the other display.
    val intent = Intent(activity, SecondScreenActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      activity.startActivity(intent, options.toBundle())
      true
    } catch (_: RuntimeException) {
      false
    }
  }
}
