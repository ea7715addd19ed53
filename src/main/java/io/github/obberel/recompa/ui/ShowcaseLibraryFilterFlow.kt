/*
 * Wraps a boolean flow so that each collector receives only its false values.
 */
package io.github.obberel.recompa.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowcaseLibraryFilterFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ShowcaseLibraryFilterCollector(collector))
    }
}
