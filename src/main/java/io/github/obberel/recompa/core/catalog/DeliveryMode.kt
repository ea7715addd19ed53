/*
 * Lists the delivery modes; serialization writes and reads each one as its lowercase SerialName
 * string instead of the Kotlin constant name.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryMode {
    @SerialName("shared_folder") SHARED_FOLDER,
    @SerialName("in_app_picker") IN_APP_PICKER,
    @SerialName("intent") INTENT,
}
