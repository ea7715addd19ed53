package io.github.obberel.recompa.core.update

/** A release from which an update can be offered. */
data class AppRelease(
    val tag: String,
    val version: String,
    val apkUrl: String,
    val size: Long?,
    val sha256: String?,
)
