package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.catalog.Fork

/**
 * Pure resolution rules from a catalog fork plus a discovered on-device install to a single [PortStatus]
 * for the fork's card.
 *
 * Rules, in order:
 * 1. Nothing installed → [PortStatus.NotInstalled].
 * 2. The install is owned by a fork with a different repo → [PortStatus.OtherFork].
 * 3. No owner is known and [fork] has a signer key, or no tag is known while some fork has a signer key →
 *    [PortStatus.UnknownSigner].
 * 4. Otherwise [installedTag] decides [PortStatus.UpToDate] vs [PortStatus.UpdateAvailable].
 */
object PortStatusResolver {
    /**
     * @param fork The fork this card represents.
     * @param forks The known forks an installed package is checked against by signer.
     * @param installed What's installed for [fork]'s package name on this device, or null if nothing is.
     * @param installedTag The release tag the install is known to come from, or null.
     * @param claimedBy The fork owning the install when neither [fork] nor any of [forks] signs it.
     */
    fun resolve(
        fork: Fork,
        forks: List<Fork>,
        installed: InstalledPackage?,
        installedTag: String?,
        claimedBy: Fork? = null,
    ): PortStatus {
        if (installed == null) return PortStatus.NotInstalled

        // A fork with no signer key never signs. Certificate hashes are compared ignoring case.
        fun signs(candidate: Fork): Boolean =
            candidate.signerSha256 != null && installed.signerSha256.any { it.equals(candidate.signerSha256, ignoreCase = true) }

        // The card's own fork is checked first, so it owns an install it signs even if a listed
        // fork shares that key. claimedBy counts only when no signer matches.
        val owner = if (signs(fork)) fork else forks.firstOrNull { signs(it) } ?: claimedBy

        // Ownership is compared by repo, so another Fork value with the same repo is not
        // OtherFork.
        if (owner != null && owner.repo != fork.repo) return PortStatus.OtherFork(owner)

        if (owner == null) {
            if (fork.signerSha256 != null) return PortStatus.UnknownSigner
            // A known tag is trusted when this fork has no key.
            if (installedTag == null && forks.any { it.signerSha256 != null }) return PortStatus.UnknownSigner
        }

        // A fork with no release cannot be behind, so any owned install counts as up to date.
        val tag = fork.release?.tag ?: return PortStatus.UpToDate
        return if (installedTag == tag) PortStatus.UpToDate else PortStatus.UpdateAvailable(tag)
    }
}
