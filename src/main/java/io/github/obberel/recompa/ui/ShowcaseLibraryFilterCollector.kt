/*
 * Forwards only false values downstream and drops every true value.
 */
package io.github.obberel.recompa.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ShowcaseLibraryFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) downstream.emit(value)
    }
}
