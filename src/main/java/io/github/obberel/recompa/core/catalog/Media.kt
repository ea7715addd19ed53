package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

/** A port's media block; its keys are not read, unknown keys are skipped. */
@Serializable
class Media
