/*
 * Wraps a delegate ReorderableCollectionItemScope so that each drag handle it builds also reports
 * to ReorderableLazySpannedGridState. A pointer-input layer forwards raw drag deltas to the state.
 * Drag start records the item matching this scope's key, and drag stop ends tracking. Both handle
 * variants share this wiring.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo

import sh.calvin.reorderable.DragGestureDetector
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class TrackingReorderableCollectionItemScope(
    private val delegate: ReorderableCollectionItemScope,
    private val state: ReorderableLazySpannedGridState,
    private val key: Any,
) : ReorderableCollectionItemScope {
    /**
     * Keyed on the item key, so Compose restarts this input block whenever the key changes.
     */
    private fun Modifier.withTrackedInput(): Modifier {
        return this.pointerInput(key) {
            observeRawDragDelta(this) { delta ->
                // Feed each raw pointer delta into the state's drag accumulator.
                state.accumulateRawDragDelta(delta)
            }
        }
    }

    /**
     * Searches only the currently visible items, and first throws if none has this key, so a drag
     * must begin while the item is laid out on screen.
     */
    private fun resolveCurrentItem(): LazySpannedGridItemInfo {
        return state.gridState.layoutInfo.visibleItemsInfo.first { it.key == key }
    }

    override fun Modifier.draggableHandle(
        enabled: Boolean,
        interactionSource: MutableInteractionSource?,
        onDragStarted: (Offset) -> Unit,
        onDragStopped: () -> Unit,
        dragGestureDetector: DragGestureDetector,
    ): Modifier = with(delegate) {
        // The tracking input sits ahead of the delegate handle, and the state starts tracking
        // before the caller's onDragStarted and stops before its onDragStopped.
        this@draggableHandle.withTrackedInput()
            .draggableHandle(
                enabled = enabled,
                interactionSource = interactionSource,
                onDragStarted = {
                    state.beginTrackingDrag(resolveCurrentItem())
                    onDragStarted(it)
                },
                onDragStopped = {
                    state.endTrackingDrag()
                    onDragStopped()
                },
                dragGestureDetector = dragGestureDetector,
            )
    }

    override fun Modifier.longPressDraggableHandle(
        enabled: Boolean,
        interactionSource: MutableInteractionSource?,
        onDragStarted: (Offset) -> Unit,
        onDragStopped: () -> Unit,
    ): Modifier = with(delegate) {
        // Same wiring as draggableHandle, but it starts through the delegate's long-press gesture
        // and passes no custom gesture detector.
        this@longPressDraggableHandle.withTrackedInput()
            .longPressDraggableHandle(
                enabled = enabled,
                interactionSource = interactionSource,
                onDragStarted = {
                    state.beginTrackingDrag(resolveCurrentItem())
                    onDragStarted(it)
                },
                onDragStopped = {
                    state.endTrackingDrag()
                    onDragStopped()
                },
            )
    }
}
