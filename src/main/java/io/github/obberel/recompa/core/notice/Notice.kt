package io.github.obberel.recompa.core.notice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A notice with an optional Spanish message, a severity level and optional
 * version bounds and expiry.
 */
@Serializable
data class Notice(
    val id: String,
    val title: String? = null,
    val message: String,
    @SerialName("message_es") val messageEs: String? = null,
    val url: String? = null,
    val level: String = "info",
    @SerialName("min_version") val minVersion: String? = null,
    @SerialName("max_version") val maxVersion: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
) {
    /**
     * The match is exact and case-sensitive, so "Critical" is not critical.
     */
    val isCritical: Boolean get() = level == "critical"

    /** Returns the Spanish message for "es" when one is set, otherwise the default message. */
    fun message(language: String): String {
        // The tag must be exactly "es" in any case, so "es-MX" gets the default message, as does a
        // blank Spanish message.
        return if (language.equals("es", ignoreCase = true) && !messageEs.isNullOrBlank()) {
            messageEs
        } else {
            message
        }
    }
}
