/*
 * A sealed set of states, so a `when` over them can be exhaustive; only Downloading, Paused and
 * Failed carry data, the first two a nullable progress.
 */
package io.github.obberel.recompa.install

/** Where a port's install currently stands. */
sealed interface InstallPhase {
    data object Idle : InstallPhase
    data class Downloading(val progress: Float?) : InstallPhase
    data object Verifying : InstallPhase
    data object Installing : InstallPhase
    data object AwaitingUser : InstallPhase                       // system confirmation started
    data object NeedsPermission : InstallPhase
    data class Paused(val progress: Float?) : InstallPhase
    data class Failed(val error: InstallError) : InstallPhase
}
