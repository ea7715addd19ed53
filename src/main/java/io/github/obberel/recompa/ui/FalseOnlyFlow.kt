/*
 * Wraps an upstream Boolean flow so each collector receives only its false values, through
 * FalseOnlyCollector.
 */
package io.github.obberel.recompa.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FalseOnlyFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FalseOnlyCollector(collector))
    }
}
