/*
 * Turns a VIEW intent into a pending port id that observers read from portId until consume clears
 * it; a later valid link overwrites an unconsumed one.
 */
package io.github.obberel.recompa.ui

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds a `recompa://port/<id>` deep link until the catalog screen consumes it. */
object DeepLinks {
    private val pending = MutableStateFlow<String?>(null)
    val portId: StateFlow<String?> = pending.asStateFlow()

    fun handle(intent: Intent?) {
        val data = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        if (data.scheme != "recompa" || data.host != "port") return
        val id = data.pathSegments.firstOrNull()?.takeIf { it.isNotBlank() } ?: return
        pending.value = id
    }

    fun consume() { pending.value = null }
}
