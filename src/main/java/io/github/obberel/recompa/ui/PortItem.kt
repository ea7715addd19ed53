package io.github.obberel.recompa.ui

import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.device.CompatibilityIssue

/** A port paired with whatever stops this device from running it. */
data class PortItem(val port: Port, val issues: List<CompatibilityIssue>) {
    /**
     * An empty issue list means this device can run the port.
     */
    val compatible: Boolean get() = issues.isEmpty()
}
