package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.catalog.Fork

/**
 * Resolved, user-facing port status for an app, derived by [PortStatusResolver] from [InstalledPackage] data.
 */
sealed interface PortStatus {
    /** Whether the app is installed in any form. */
    val installed: Boolean
        get() = this == UpToDate || this is UpdateAvailable || this == UnknownSigner

    /**
     * OtherFork is also left out of installed, so only this and OtherFork report false.
     */
    data object NotInstalled : PortStatus

    /** Installed and matches the fork this card represents. */
    data object UpToDate : PortStatus

    /** Installed from this same fork; a newer release ([tag]) is available. */
    data class UpdateAvailable(val tag: String) : PortStatus

    /** Installed, but signed by a *different* fork than this card's fork. */
    data class OtherFork(val fork: Fork) : PortStatus

    /** Installed with the same package name, but a signer we don't recognize. */
    data object UnknownSigner : PortStatus
}
