package io.github.obberel.recompa.ui

import androidx.compose.runtime.mutableStateMapOf
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port

/** The fork repo the user picked for each port, keyed by port id. */
internal object PickedForks {
    /**
     * A snapshot state map, so readers of repo recompose after a pick.
     */
    private val picked = mutableStateMapOf<String, String>()

    fun pick(port: Port, fork: Fork) { picked[port.id] = fork.repo }
    /**
     * Null until a fork is picked.
     */
    fun repo(port: Port): String? = picked[port.id]
}
