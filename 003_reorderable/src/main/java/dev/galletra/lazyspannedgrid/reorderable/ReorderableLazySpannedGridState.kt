/*
 * Builds a reorder-on-drag state for a spanned lazy grid and keeps it alive across recompositions.
 * Coroutine effects tied to that state do three jobs: they re-run the drag whenever the visible
 * items change, they reset the drop-target debounce when a drag starts, and they pass the dragged
 * item's key to the grid so that item is left out of placement animation. A frame loop
 * auto-scrolls the grid while the dragged item sits in an edge margin or hangs past the viewport.
 */
package dev.galletra.lazyspannedgrid.reorderable

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo
import dev.galletra.lazyspannedgrid.LazySpannedGridState
import dev.galletra.lazyspannedgrid.rememberLazySpannedGridState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import org.burnoutcrew.reorderable.DragCancelledAnimation
import org.burnoutcrew.reorderable.ItemPosition
import org.burnoutcrew.reorderable.ReorderableState
import org.burnoutcrew.reorderable.SpringDragCancelledAnimation

@Composable
fun rememberReorderableLazySpannedGridState(
    onMove: (from: ItemPosition, to: ItemPosition) -> Unit,
    gridState: LazySpannedGridState = rememberLazySpannedGridState(),
    canDragOver: ((draggedOver: ItemPosition, dragging: ItemPosition) -> Boolean)? = null,
    onDragEnd: ((startIndex: Int, endIndex: Int) -> Unit)? = null,
    maxScrollPerFrame: Dp = 20.dp,
    edgeScrollMargin: Dp = 56.dp,
    dragCancelledAnimation: DragCancelledAnimation = SpringDragCancelledAnimation(),
): ReorderableLazySpannedGridState {
    val density = LocalDensity.current
    val maxScrollPerFramePx = with(density) { maxScrollPerFrame.toPx() }
    val edgeScrollMarginPx = with(density) { edgeScrollMargin.toPx() }

    val scope = rememberCoroutineScope()

    // The state is rebuilt only when gridState changes, so the pixel values and callbacks are
    // those from the first composition with that grid.
    val state = remember(gridState) {
        ReorderableLazySpannedGridState(
            gridState = gridState,
            scope = scope,
            maxScrollPerFrame = maxScrollPerFramePx,
            onMove = onMove,
            canDragOver = canDragOver,
            onDragEnd = onDragEnd,
            dragCancelledAnimation = dragCancelledAnimation,
        )
    }

    LaunchedEffect(state) {
        state.visibleItemsChanged()
            .collect {
                // A zero-offset drag makes the drag logic run again against the new layout without
                // moving the item.
                state.onDrag(0, 0)
            }
    }

    LaunchedEffect(state) {
        snapshotFlow { state.draggingItemIndex != null }
            .distinctUntilChanged()
            .collect { isDragging ->
                if (isDragging) {
                    state.resetDropTargetDebounce()
                }
            }
    }

    LaunchedEffect(state) {
        snapshotFlow { state.draggingItemKey }
            .collect { key ->
                gridState.suppressPlacementAnimationKey = key
            }
    }

    // Auto-scrolls the grid each frame while the dragged item is near or past the viewport edges.
    LaunchedEffect(state) {
        while (true) {
            // Suspending until the next frame limits scrolling to one step per frame and keeps the
            // loop from spinning.
            withFrameMillis { }
            val draggedIndex = state.draggingItemIndex
            // The rest of the frame is skipped when nothing is dragged or the dragged item is not
            // among the visible items.
            val draggedItem = draggedIndex?.let { index ->
                gridState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
            } ?: continue

            val isVertical = gridState.layoutInfo.orientation == Orientation.Vertical
            val viewport = gridState.layoutInfo.viewportSize
            val viewportExtent = if (isVertical) viewport.height else viewport.width
            val dragOffset = if (isVertical) state.draggingItemTop else state.draggingItemLeft
            val itemStart = (if (isVertical) draggedItem.offset.y else draggedItem.offset.x) + dragOffset
            val itemSize = if (isVertical) draggedItem.size.height else draggedItem.size.width
            val itemEnd = itemStart + itemSize
            // An item that does not fit between the two margins uses the viewport edges as bounds
            // instead, so it scrolls only when it hangs past the viewport.
            val isItemTallerThanViewport = itemSize >= viewportExtent - 2 * edgeScrollMarginPx

            val startOvershoot: Float
            val endOvershoot: Float
            if (isItemTallerThanViewport) {
                startOvershoot = -itemStart
                endOvershoot = itemEnd - viewportExtent
            } else {
                // Example: viewport 1000, margin 56, item from 20 to 120 gives startOvershoot 36
                // and endOvershoot −824, so the grid scrolls back by 36, capped at
                // maxScrollPerFramePx.
                startOvershoot = edgeScrollMarginPx - itemStart
                endOvershoot = itemEnd - (viewportExtent - edgeScrollMarginPx)
            }

            val scroll = when {
                startOvershoot <= 0f && endOvershoot <= 0f -> 0f
                // When both edges need scrolling, the larger overshoot wins, and a negative scroll
                // moves toward the start.
                startOvershoot >= endOvershoot -> -startOvershoot.coerceAtMost(maxScrollPerFramePx)
                else -> endOvershoot.coerceAtMost(maxScrollPerFramePx)
            }

            if (scroll != 0f) {
                try {
                    gridState.scrollBy(scroll)
                } catch (_: CancellationException) {
                }
            }
        }
    }

    return state
}

/**
 * Reorder state of a [LazySpannedGrid][dev.galletra.lazyspannedgrid.LazySpannedGrid]: the library's
 * drag logic over the grid's visible items. After a move onto a target, that target is not chosen
 * again until another one has been, so two items of different spans do not swap back and forth while
 * the pointer rests on them.
 */
class ReorderableLazySpannedGridState(
    val gridState: LazySpannedGridState,
    scope: CoroutineScope,
    maxScrollPerFrame: Float,
    onMove: (fromIndex: ItemPosition, toIndex: ItemPosition) -> Unit,
    canDragOver: ((draggedOver: ItemPosition, dragging: ItemPosition) -> Boolean)?,
    onDragEnd: ((startIndex: Int, endIndex: Int) -> Unit)?,
    dragCancelledAnimation: DragCancelledAnimation = SpringDragCancelledAnimation(),
) : ReorderableState<LazySpannedGridItemInfo>(
    scope,
    maxScrollPerFrame,
    onMove,
    canDragOver,
    onDragEnd,
    dragCancelledAnimation,
) {
    private var lastDropTargetKey: Any? = null

    override val isVerticalScroll: Boolean
        get() = gridState.layoutInfo.orientation == Orientation.Vertical
    override val LazySpannedGridItemInfo.left: Int get() = offset.x
    override val LazySpannedGridItemInfo.top: Int get() = offset.y
    override val LazySpannedGridItemInfo.right: Int get() = offset.x + size.width
    override val LazySpannedGridItemInfo.bottom: Int get() = offset.y + size.height
    override val LazySpannedGridItemInfo.width: Int get() = size.width
    override val LazySpannedGridItemInfo.height: Int get() = size.height
    override val LazySpannedGridItemInfo.itemIndex: Int get() = index
    override val LazySpannedGridItemInfo.itemKey: Any get() = key
    override val visibleItemsInfo: List<LazySpannedGridItemInfo>
        get() = gridState.layoutInfo.visibleItemsInfo
    override val firstVisibleItemIndex: Int get() = gridState.firstVisibleItemIndex
    override val firstVisibleItemScrollOffset: Int get() = gridState.firstVisibleItemScrollOffset
    override val viewportStartOffset: Int get() = 0
    override val viewportEndOffset: Int
        get() = gridState.layoutInfo.viewportSize.let { if (isVerticalScroll) it.height else it.width }

    override suspend fun scrollToItem(index: Int, offset: Int) = gridState.scrollToItem(index, offset)

    public override fun chooseDropItem(
        draggedItemInfo: LazySpannedGridItemInfo?,
        items: List<LazySpannedGridItemInfo>,
        curX: Int,
        curY: Int,
    ): LazySpannedGridItemInfo? {
        val target = super.chooseDropItem(draggedItemInfo, items, curX, curY) ?: return null
        if (target.key == lastDropTargetKey) return null
        lastDropTargetKey = target.key
        return target
    }

    /** Forgets the last drop target, so that any item may be chosen again. */
    fun resetDropTargetDebounce() {
        lastDropTargetKey = null
    }
}
