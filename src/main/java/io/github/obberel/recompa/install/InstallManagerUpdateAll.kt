package io.github.obberel.recompa.install

import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port

import kotlinx.coroutines.flow.first

/** Drives the [InstallManager.updateAll] queue: each update is started and the loop then waits for
 * THAT install to settle (idle, failed or paused) before starting the next. Always clears
 * `_updatingAll` when done, whether the queue finishes or fails. */
internal suspend fun InstallManager.runUpdateAll(queue: List<PendingUpdate>) {
    try {
        for ((port, fork) in queue) {
            // The loop waits for each port before starting the next. A missing phase entry counts
            // as settled. Failed and Paused also count, so the rest of the queue still runs.
            install(port, fork)
            // Block on the live phase map until this port has settled.
            phases.first { it[port.id].let { p -> p == null || p in InstallManager.IDLE_PHASES || p is InstallPhase.Failed || p is InstallPhase.Paused } }
        }
    } finally {
        _updatingAll.value = false
    }
}
