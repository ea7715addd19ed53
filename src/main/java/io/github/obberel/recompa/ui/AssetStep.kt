package io.github.obberel.recompa.ui

import java.io.File

/**
 * State of the asset being prepared.
 */
internal sealed interface AssetStep {

    data object Idle : AssetStep

    data object Working : AssetStep

    /** A checked archive with its name, verification result and SHA-1, if known. */
    data class Ready(
        val file: File,
        val fileName: String,
        val verified: Boolean,
        val sha1: String?,
    ) : AssetStep

    /** Wraps a [Ready] result that has been handed on. */
    data class Delivered(val ready: Ready) : AssetStep

    /** An archive whose SHA-1 does not match the expected version. */
    data class WrongVersion(val sha1: String) : AssetStep

    /**
     * Unlike WrongVersion, it carries no hash or file.
     */
    data object BadArchive : AssetStep

    /**
     * It carries no detail, so its cause cannot be told from this state.
     */
    data object Failed : AssetStep
}
