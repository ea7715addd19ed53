package io.github.obberel.recompa.ui

import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.install.InstallManager

import kotlinx.coroutines.CoroutineScope

// Suspend body that reports how much space the given port's fork takes once installed.
private class InstalledSizeLambda(
    private val manager: InstallManager,
    private val port: Port,
    private val fork: Fork,
) {
    /**
     * Port and fork are fixed at construction, so every call asks the manager about the same pair.
     */
    suspend fun invoke(scope: CoroutineScope) = manager.installedSize(port, fork)
}
