/*
 * Calls onDragEnd when the observed dragged item becomes null, which marks the end of a drag;
 * non-null emissions are ignored.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo

import kotlinx.coroutines.flow.FlowCollector

internal class ReorderableDragEndCollector(
    private val state: ReorderableLazySpannedGridState,
    private val onDragEnd: ((startIndex: Int, endIndex: Int) -> Unit)?,
) : FlowCollector<LazySpannedGridItemInfo?> {
    override suspend fun emit(value: LazySpannedGridItemInfo?) {
        if (value == null) {
            // Returns without calling back when consumeDragStartIndex yields null; with no
            // recorded lastMoveTargetIndex, the reported start and end are equal.
            val startIndex = state.consumeDragStartIndex() ?: return
            onDragEnd?.invoke(startIndex, state.lastMoveTargetIndex ?: startIndex)
        }
    }
}
