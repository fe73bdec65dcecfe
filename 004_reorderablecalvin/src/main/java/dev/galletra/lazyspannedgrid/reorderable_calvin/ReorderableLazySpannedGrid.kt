/*
 * Fits a LazySpannedGrid to the Reorderable library. Each time the library reads layout info, the
 * grid's visible items are wrapped in the library's item type, with the original grid item kept as
 * data. The composable converts the threshold and padding from Dp to pixels and builds a reorder
 * state that is remembered on its keys. It then starts two collectors on the dragging item, one
 * for drag ends and one for suppressing placement animation. ReorderableItem picks the translation
 * for the dragged item, the item springing back, or any other item. The file-level suppression
 * lets this code reach library declarations that are not public.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Joins a LazySpannedGrid to the Reorderable library: the grid state seen as the library's
 * LazyCollectionState, the remembered reorder state with its two flow collectors, and the
 * reorderable item whose drag handles report to that state.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo
import dev.galletra.lazyspannedgrid.LazySpannedGridItemScope
import dev.galletra.lazyspannedgrid.LazySpannedGridState
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.AbsolutePixelPadding
import sh.calvin.reorderable.LazyCollectionItemInfo
import sh.calvin.reorderable.LazyCollectionLayoutInfo
import sh.calvin.reorderable.LazyCollectionState
import sh.calvin.reorderable.ReorderableCollectionItem
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableLazyCollectionDefaults
import sh.calvin.reorderable.ScrollAmountMultiplier
import sh.calvin.reorderable.ScrollMoveMode
import sh.calvin.reorderable.Scroller
import sh.calvin.reorderable.rememberScroller

/**
 * The main-axis length of the viewport: height for a vertical grid, width otherwise. A vertical
 * 300 by 400 viewport gives 400.
 */
private val LazySpannedGridState.mainAxisViewportSize: Int
    get() = layoutInfo.viewportSize.let { if (layoutInfo.orientation == Orientation.Vertical) it.height else it.width }

/**
 * The grid state as the library's collection state. Item offsets already include the content
 * padding, so there is no padding before the content.
 */
internal fun LazySpannedGridState.toLazyCollectionState(): LazyCollectionState<LazySpannedGridItemInfo> =
    object : LazyCollectionState<LazySpannedGridItemInfo> {
        // These two properties pass straight through to the grid state.
        override val firstVisibleItemIndex: Int
            get() = this@toLazyCollectionState.firstVisibleItemIndex
        override val firstVisibleItemScrollOffset: Int
            get() = this@toLazyCollectionState.firstVisibleItemScrollOffset
        override val layoutInfo: LazyCollectionLayoutInfo<LazySpannedGridItemInfo>
            get() = this@toLazyCollectionState.layoutInfo.let { info ->
                object : LazyCollectionLayoutInfo<LazySpannedGridItemInfo> {
                    // The list is rebuilt on every read of layoutInfo, so it follows the current
                    // layout. data keeps the grid's own item, which lets callbacks such as
                    // canDragOver and onMove receive a LazySpannedGridItemInfo.
                    override val visibleItemsInfo = info.visibleItemsInfo.map { item ->
                        object : LazyCollectionItemInfo<LazySpannedGridItemInfo> {
                            override val index = item.index
                            override val key = item.key
                            override val offset = item.offset
                            override val size = item.size
                            override val data = item
                        }
                    }
                    override val viewportSize = info.viewportSize
                    override val orientation = info.orientation
                    // The adapter always reports a layout that is not reversed.
                    override val reverseLayout = false
                    override val beforeContentPadding = 0
                }
            }

        // Delegates to the grid state's own animated scroll.
        override suspend fun animateScrollBy(value: Float, animationSpec: AnimationSpec<Float>) =
            this@toLazyCollectionState.animateScrollBy(value, animationSpec)

        // The library's scroll request becomes the grid's suspending scrollToItem with the same
        // index and offset.
        override suspend fun requestScrollToItem(index: Int, scrollOffset: Int) =
            scrollToItem(index, scrollOffset)
    }

/**
 * Remembers the reorder state of a [LazySpannedGrid][dev.galletra.lazyspannedgrid.LazySpannedGrid].
 * [onMove] is called when the dragged item should take the place of another; [canDragOver] may veto
 * a target (it gets the target first); [onDragEnd] gets the start and end index of each drag.
 */
@Composable
fun rememberReorderableLazySpannedGridState(
    gridState: LazySpannedGridState,
    scrollThresholdPadding: PaddingValues = PaddingValues(0.dp),
    scrollThreshold: Dp = ReorderableLazyCollectionDefaults.ScrollThreshold,
    scroller: Scroller = rememberScroller(
        scrollableState = gridState,
        pixelAmountProvider = { gridState.mainAxisViewportSize * ScrollAmountMultiplier },
    ),
    scrollMoveMode: ScrollMoveMode = ScrollMoveMode.SWAP,
    canDragOver: (draggedOver: LazySpannedGridItemInfo, dragging: LazySpannedGridItemInfo) -> Boolean = { _, _ -> true },
    onDragEnd: ((startIndex: Int, endIndex: Int) -> Unit)? = null,
    onMove: suspend CoroutineScope.(from: LazySpannedGridItemInfo, to: LazySpannedGridItemInfo) -> Unit,
): ReorderableLazySpannedGridState {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val scope = rememberCoroutineScope()
    // Wrapping the callbacks in updated state lets the remembered reorder state always call the
    // latest onMove and canDragOver without being rebuilt. That is why neither callback is a
    // remember key.
    val onMoveState = rememberUpdatedState(onMove)
    val canDragOverState = rememberUpdatedState(canDragOver)
    val scrollThresholdPx = with(density) { scrollThreshold.toPx() }
    // Start and end are resolved for the current layout direction, while top and bottom are used
    // as they are. All four are converted to pixels.
    val absoluteScrollThresholdPadding = with(density) {
        AbsolutePixelPadding(
            start = scrollThresholdPadding.calculateStartPadding(layoutDirection).toPx(),
            end = scrollThresholdPadding.calculateEndPadding(layoutDirection).toPx(),
            top = scrollThresholdPadding.calculateTopPadding().toPx(),
            bottom = scrollThresholdPadding.calculateBottomPadding().toPx(),
        )
    }
    // The state is rebuilt only when one of these keys changes. A change of density or layout
    // direction alone keeps the pixel values computed when the state was created.
    val state = remember(scope, gridState, scrollThreshold, scrollThresholdPadding, scroller, scrollMoveMode) {
        ReorderableLazySpannedGridState(
            gridState = gridState,
            scope = scope,
            onMoveState = onMoveState,
            canDragOverState = canDragOverState,
            scrollThreshold = scrollThresholdPx,
            scrollThresholdPadding = absoluteScrollThresholdPadding,
            scroller = scroller,
            scrollMoveMode = scrollMoveMode,
            layoutDirection = layoutDirection,
        )
    }
    // Restarts when the state or onDragEnd changes. The collector receives each new dragging-item
    // value, and the tests show it reports one start and end pair when the value turns null after
    // a drag.
    LaunchedEffect(state, onDragEnd) {
        snapshotFlow { state.draggingItemInfo }.collect(ReorderableDragEndCollector(state, onDragEnd))
    }
    LaunchedEffect(state) {
        // Keyed only on the state. The tests show the grid's suppressPlacementAnimationKey holds
        // the dragged key during a drag and is null after it.
        snapshotFlow { state.draggingItemInfo?.key }.collect(ReorderableSuppressPlacementCollector(gridState))
    }
    return state
}

/**
 * An item that can be dragged by the handles that [content] makes with `Modifier.draggableHandle()`
 * or `Modifier.longPressDraggableHandle()`. The dragged item is drawn above the others and follows
 * the pointer; on release it springs back to its cell. Other items move with [animateItemModifier].
 */
@Composable
fun LazySpannedGridItemScope.ReorderableItem(
    state: ReorderableLazySpannedGridState,
    key: Any,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    animateItemModifier: Modifier = Modifier.animateItem(),
    content: @Composable ReorderableCollectionItemScope.(isDragging: Boolean) -> Unit,
) {
    // Remembered per state and key, so a tile that receives a different key also gets a new
    // dragging flag.
    val dragging by remember(state, key) { state.isItemDraggingState(key) }
    // The dragged item and the item springing back both get zIndex 1 so they draw above their
    // neighbours. Their offsets are read inside graphicsLayer, so changes to the offset update the
    // layer without recomposing. Only other items get animateItemModifier.
    val offsetModifier = when {
        dragging -> Modifier.zIndex(1f).graphicsLayer {
            val offset = state.getDraggingItemOffsetOrZero()
            translationX = offset.x
            translationY = offset.y
        }
        key == state.previousDraggingItemKey -> Modifier.zIndex(1f).graphicsLayer {
            translationX = state.previousDraggingItemOffset.value.x
            translationY = state.previousDraggingItemOffset.value.y
        }
        else -> animateItemModifier
    }
    ReorderableCollectionItem(state, key, modifier.then(offsetModifier), enabled, dragging) { isDragging ->
        val trackingScope = remember(this, state, key) { TrackingReorderableCollectionItemScope(this, state, key) }
        trackingScope.content(isDragging)
    }
}

/** Hands on the change of position of every pointer move, consumed or not. */
internal suspend fun observeRawDragDelta(pointerInputScope: PointerInputScope, onDelta: (Offset) -> Unit) {
    // Loops until the calling coroutine is cancelled. Each pointer change in an event is reported
    // on its own, and changes with no movement, such as a down without a move, are skipped.
    pointerInputScope.awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { change ->
                val delta = change.positionChangeIgnoreConsumed()
                if (delta != Offset.Zero) onDelta(delta)
            }
        }
    }
}
