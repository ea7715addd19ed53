package io.github.obberel.recompa.ui

import kotlinx.coroutines.flow.FlowCollector

/** Passes only `false` values on to [downstream]. */
internal class FalseOnlyCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // True values are dropped; false is passed on unchanged.
        if (!value) downstream.emit(value)
    }
}
