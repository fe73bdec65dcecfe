/*
 * Copies every emitted value, null included, into the grid state's suppressPlacementAnimationKey,
 * so each emission replaces the previous key.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import dev.galletra.lazyspannedgrid.LazySpannedGridState

import kotlinx.coroutines.flow.FlowCollector

internal class ReorderableSuppressPlacementCollector(
    private val gridState: LazySpannedGridState,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        gridState.suppressPlacementAnimationKey = value
    }

}
