/*
 * Serializable record of a release tag and optional reason.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

/**
 * Input may omit reason, which then defaults to null.
 */
@Serializable
data class BlockedRelease(
  val tag: String,
  val reason: String? = null,
)
