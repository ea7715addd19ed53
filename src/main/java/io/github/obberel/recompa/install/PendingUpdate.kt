package io.github.obberel.recompa.install

import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port

/** A fork of [port] with an update waiting to be installed. */
data class PendingUpdate(val port: Port, val fork: Fork)
