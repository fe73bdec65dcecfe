@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Provides the reorder state for a LazySpannedGrid on top of the base
 * ReorderableLazyCollectionState. The base state receives DropTargetSelector.shouldItemMove as its
 * move predicate, and the per-drag bookkeeping is delegated to that selector. Callers are expected
 * to run beginTrackingDrag at pickup, accumulateRawDragDelta for each pointer delta, and
 * endTrackingDrag at release. On release, the dropped item's key and final offset are handed to
 * previousDraggingItemKey and previousDraggingItemOffset. A spring launched in scope then runs the
 * settle-back animation while the selector is already idle.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.LayoutDirection
import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo
import dev.galletra.lazyspannedgrid.LazySpannedGridState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.calvin.reorderable.AbsolutePixelPadding
import sh.calvin.reorderable.ReorderableLazyCollectionState
import sh.calvin.reorderable.ScrollMoveMode
import sh.calvin.reorderable.Scroller

/**
 * Wraps the base [ReorderableLazyCollectionState] with a [DropTargetSelector]
 * that decides when a dragged item has moved far enough over another item to
 * fire a swap.
 */
public class ReorderableLazySpannedGridState internal constructor(
    public val gridState: LazySpannedGridState,
    private val scope: CoroutineScope,
    onMoveState: State<suspend (CoroutineScope, LazySpannedGridItemInfo, LazySpannedGridItemInfo) -> Unit>,
    canDragOverState: State<(LazySpannedGridItemInfo, LazySpannedGridItemInfo) -> Boolean>,
    scrollThreshold: Float,
    scrollThresholdPadding: AbsolutePixelPadding,
    scroller: Scroller,
    scrollMoveMode: ScrollMoveMode,
    layoutDirection: LayoutDirection,
    private val dropTargetSelector: DropTargetSelector = DropTargetSelector(gridState, canDragOverState),
) : ReorderableLazyCollectionState<LazySpannedGridItemInfo>(
    gridState.toLazyCollectionState(),
    scope,
    onMoveState,
    scrollThreshold,
    scrollThresholdPadding,
    scroller,
    scrollMoveMode,
    layoutDirection,
    false,
    dropTargetSelector::shouldItemMove,
) {
    /**
     * The key of the most-recently-released dragging item, or null when there is
     * no fade-out currently in progress. Set by [endTrackingDrag] and
     * reset to null after the animation completes.
     */
    public var previousDraggingItemKey: Any? by mutableStateOf(null)
        /**
         * The key is set in endTrackingDrag before the animation is launched, so readers can
         * recognise the settling item from its first frame.
         */
        private set

    /**
     * Animatable offset for the fade-out. At release it equals the dragging
     * item's accumulated offset; animates to Offset.Zero.
     */
    public val previousDraggingItemOffset: Animatable<Offset, AnimationVector2D> =
        Animatable(Offset.Zero, Offset.VectorConverter)

    /**
     * The [LazySpannedGridItemInfo] of the item being dragged. Null when no drag is
     * in progress. Updated synchronously by [beginTrackingDrag].
     */
    public val draggingItemInfo: LazySpannedGridItemInfo?
        get() = dropTargetSelector.draggingItemInfo

    /**
     * Index of the position the dragging item has been swapped into. Set by
     * [DropTargetSelector.shouldItemMove] each time it returns true. Null when no
     * swap has happened yet this drag.
     */
    public val lastMoveTargetIndex: Int?
        get() = dropTargetSelector.lastMoveTargetIndex

    /**
     * Returns the pickup index captured at drag start and clears the stored
     * value, or null when nothing was captured.
     */
    internal fun consumeDragStartIndex(): Int? = dropTargetSelector.consumeDragStartIndex()

    /**
     * Called at pickup time. Synchronously updates [draggingItemInfo] (so
     * callers that read it immediately work) and records the start index.
     */
    internal fun beginTrackingDrag(item: LazySpannedGridItemInfo) {
        dropTargetSelector.beginTrackingDrag(item)
    }

    /**
     * Called when the drag ends. Clears synchronous state and, when there was
     * an active drag, promotes the previously-dragging item for the fade-out
     * animation.
     */
    internal fun endTrackingDrag() {
        // info and finalOffset must be read before the selector is cleared. Once draggingItemInfo
        // is null, getDraggingItemOffsetOrZero returns Offset.Zero.
        val info = draggingItemInfo
        val finalOffset = getDraggingItemOffsetOrZero()
        dropTargetSelector.endTrackingDrag()
        // When no drag was active, this returns here and nothing is animated.
        val key = info?.key ?: return
        previousDraggingItemKey = key
        scope.launch {
            // Snapping first makes the spring start from where the item was released. For example,
            // it runs from (30,-80) back to (0,0).
            previousDraggingItemOffset.snapTo(finalOffset)
            previousDraggingItemOffset.animateTo(
                Offset.Zero,
                spring<Offset>(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = Offset.VisibilityThreshold),
            )
            // This line runs only after animateTo returns normally. If the coroutine is cancelled
            // during the animation, the key stays set.
            previousDraggingItemKey = null
        }
    }

    /**
     * Adds [delta] to the raw drag accumulation used to compute the dragging
     * item's offset.
     */
    internal fun accumulateRawDragDelta(delta: Offset) {
        // The accumulated delta only affects the returned offset while draggingItemInfo is
        // non-null.
        dropTargetSelector.accumulateRawDelta(delta)
    }

    /** Returns the accumulated drag offset of the dragging item, or Offset.Zero if not dragging. */
    @Suppress("MemberVisibilityCanBePrivate")
    public fun getDraggingItemOffsetOrZero(): Offset = dropTargetSelector.getDraggingItemOffsetOrZero()

    /**
     * Returns a [derivedStateOf] that is `true` when [key] is the actively dragging item.
     * Cheap to read in a composable (only recomposes on identity change).
     */
    internal fun isItemDraggingState(key: Any): State<Boolean> = derivedStateOf {
        // Because this is derivedStateOf, readers are notified only when the Boolean result
        // changes, not on every change to draggingItemInfo.
        draggingItemInfo?.key == key
    }
}
