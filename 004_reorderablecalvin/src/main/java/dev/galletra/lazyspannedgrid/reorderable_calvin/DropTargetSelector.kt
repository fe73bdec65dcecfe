/*
 * Tracks a single drag inside the grid and decides when the dragged item should swap places with
 * another visible item. beginTrackingDrag records the picked-up item, its layout offset and its
 * index, and clears the previous target. Pointer movement is then summed by accumulateRawDelta.
 * getDraggingItemOffsetOrZero combines that sum with any layout shift of the item to give its draw
 * offset. shouldItemMove matches a candidate rectangle to a visible item and records that item's
 * index as lastMoveTargetIndex. draggingItemInfo and rawDragDelta are Compose snapshot state, so
 * readers of the offset are notified when they change.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.toOffset
import androidx.compose.ui.unit.toSize
import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo
import dev.galletra.lazyspannedgrid.LazySpannedGridState

/** Owns the pointer-driven state that decides where a dragged item should move. */
internal class DropTargetSelector(
    private val gridState: LazySpannedGridState,
    private val canDragOverState: State<(LazySpannedGridItemInfo, LazySpannedGridItemInfo) -> Boolean>,
) {
    var draggingItemInfo by mutableStateOf<LazySpannedGridItemInfo?>(null)
        private set

    private var rawDragDelta by mutableStateOf(Offset.Zero)
    private var draggingItemInitialOffset: IntOffset = IntOffset.Zero
    private var dragStartIndex: Int? = null

    var lastMoveTargetIndex: Int? = null
        private set

    fun accumulateRawDelta(delta: Offset) {
        rawDragDelta += delta
    }

    /** Returns the accumulated drag offset of the dragging item, or Offset.Zero if not dragging. */
    fun getDraggingItemOffsetOrZero(): Offset {
        val draggingItem = draggingItemInfo ?: return Offset.Zero
        val currentOffset = gridState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.key == draggingItem.key }
            ?.offset
            ?: draggingItemInitialOffset
        // This term cancels out layout moves caused by swaps, so the item stays under the pointer.
        // For example, if the initial offset is (0,200) and the item is now laid out at (0,100),
        // layoutShift is (0,100). When the item is not visible, currentOffset falls back to the
        // initial offset, so layoutShift is zero.
        val layoutShift = (draggingItemInitialOffset - currentOffset).toOffset()
        return rawDragDelta + layoutShift
    }

    /**
     * This returns the pickup index at most once per drag. Later calls return null until
     * beginTrackingDrag runs again.
     */
    fun consumeDragStartIndex(): Int? = dragStartIndex.also { dragStartIndex = null }

    fun beginTrackingDrag(item: LazySpannedGridItemInfo) {
        draggingItemInfo = item
        draggingItemInitialOffset = item.offset
        rawDragDelta = Offset.Zero
        dragStartIndex = item.index
        // Clearing this stops a target from the previous drag from being reported before this drag
        // makes its first swap.
        lastMoveTargetIndex = null
    }

    fun endTrackingDrag() {
        // Only draggingItemInfo is cleared here. rawDragDelta, draggingItemInitialOffset and
        // dragStartIndex keep their values until the next beginTrackingDrag.
        draggingItemInfo = null
    }

    /**
     * Reorder predicate: the dragged item moves onto the visible item whose
     * bounds equal [itemRect] when [canDragOverState] allows it and the center
     * of [draggingItemRect] lies inside [itemRect].
     */
    fun shouldItemMove(
        draggingItemRect: Rect,
        itemRect: Rect,
    ): Boolean {
        val draggingKey = draggingItemInfo?.key ?: return false
        val visibleItems = gridState.layoutInfo.visibleItemsInfo
        // When the dragged item has scrolled out of the visible list, the item info captured at
        // pickup is used instead.
        val draggingLayout = visibleItems.firstOrNull { it.key == draggingKey } ?: draggingItemInfo ?: return false
        // The target is found by exact Rect equality, built from each visible item's offset and
        // size. If no other item matches, the method returns false.
        val target = visibleItems.firstOrNull { item ->
            item.key != draggingKey &&
                Rect(item.offset.toOffset(), item.size.toSize()) == itemRect
        } ?: return false

        // The predicate receives the target first and the dragged item second.
        val canDrag = canDragOverState.value(target, draggingLayout)
        if (!canDrag) return false

        // For example, with itemRect from (0,0) to (100,100) and a dragged center of (50,120),
        // this returns false and no move happens.
        if (!itemRect.contains(draggingItemRect.center)) return false

        lastMoveTargetIndex = target.index
        return true
    }
}
