/*
 * A sealed set of install-phase failure kinds, so a when over InstallError can be exhaustive; some
 * kinds carry a message or space figures.
 */
package io.github.obberel.recompa.install

import io.github.obberel.recompa.core.install.ApkCheckResult

/**
 * Classified errors of the install phase.
 */
sealed interface InstallError {
    data class Check(val result: ApkCheckResult) : InstallError

    data object Network : InstallError
    data object InvalidApk : InstallError
    data object GitHub : InstallError
    data object Storage : InstallError
    /**
     * onSdCard defaults to false unless a caller passes it.
     */
    data class NoSpace(val needed: Long, val available: Long, val onSdCard: Boolean = false) : InstallError
    data object Downgrade : InstallError
    data class Conflict(val message: String?) : InstallError
    data class Blocked(val message: String?) : InstallError
    data class Incompatible(val message: String?) : InstallError
    /**
     * Aborted() alone leaves message null.
     */
    data class Aborted(val message: String? = null) : InstallError
    data class Other(val message: String?) : InstallError
}
