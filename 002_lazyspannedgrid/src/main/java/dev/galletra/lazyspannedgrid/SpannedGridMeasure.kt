/*
 * Measures a lazy grid whose items cover several lanes along the scroll axis and several lines
 * across it. The work is done in main-axis and cross-axis terms and mapped back to x and y only
 * when positioning. measureSpannedGrid derives fixed cell sizes from the padded viewport and
 * fetches every item's placement from the cache. It stores the placement and scroll extent in
 * LazySpannedGridState, then measures and positions the items in the visible lanes, hands them to
 * the item animator and places them. schedulePrefetch runs inside each pass and shares the state's
 * stored scroll offset, so that offset must be read before the call overwrites it.
 */
package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import kotlin.math.roundToInt

/**
 * Returns a layout exactly the size of the incoming max constraints, with content padding inside
 * it. The visible lane range, prefetch, animation state and layout info are all recomputed on
 * every pass.
 */
internal fun measureSpannedGrid(
    measureScope: LazyLayoutMeasureScope,
    itemProvider: LazySpannedGridItemProvider,
    state: LazySpannedGridState,
    orientation: Orientation,
    crossAxisCount: Int,
    mainAxisLineCount: Int,
    contentPadding: PaddingValues,
    layoutDirection: LayoutDirection,
    constraints: Constraints,
    placementCache: SpannedGridPlacementCache,
    graphicsContext: GraphicsContext,
): MeasureResult {
    val isVertical = orientation == Orientation.Vertical

    // Geometry.
    val startPadding = measureScope.run {
        contentPadding.calculateStartPadding(layoutDirection).roundToPx()
    }
    val endPadding = measureScope.run {
        contentPadding.calculateEndPadding(layoutDirection).roundToPx()
    }
    val topPadding = measureScope.run { contentPadding.calculateTopPadding().roundToPx() }
    val bottomPadding = measureScope.run { contentPadding.calculateBottomPadding().roundToPx() }
    val mainAxisStartPadding = if (isVertical) topPadding else startPadding
    val mainAxisEndPadding = if (isVertical) bottomPadding else endPadding
    val crossAxisStartPadding = if (isVertical) startPadding else topPadding
    val crossAxisEndPadding = if (isVertical) endPadding else bottomPadding

    // Incoming constraints for each axis. `incomingMainAxis` is the parent offer along the scroll
    // direction. `incomingCrossAxis` is the parent offer across it.
    val incomingMainAxis = if (isVertical) constraints.maxHeight else constraints.maxWidth
    val incomingCrossAxis = if (isVertical) constraints.maxWidth else constraints.maxHeight

    // Paddings are subtracted and the result is floored at 0 so cell sizes never go negative; for
    // example, maxHeight 1000 with 16 px top and bottom padding leaves 968.
    val availableMainAxis = (incomingMainAxis - mainAxisStartPadding - mainAxisEndPadding).coerceAtLeast(0)
    val availableCrossAxis = (incomingCrossAxis - crossAxisStartPadding - crossAxisEndPadding).coerceAtLeast(0)

    // The viewport keeps the full incoming size, so padding scrolls together with the content.
    val viewportMainAxisPx = incomingMainAxis
    val viewportCrossAxisPx = incomingCrossAxis
    val viewportWidthPx = if (isVertical) viewportCrossAxisPx else viewportMainAxisPx
    val viewportHeightPx = if (isVertical) viewportMainAxisPx else viewportCrossAxisPx

    // Integer division drops any remainder; for example, 968 px over 3 lines gives 322 px each,
    // and 2 px stay unused at the end.
    val crossAxisLineSize = availableCrossAxis / crossAxisCount
    // The lane size comes from how many lanes the viewport should show, not from item content; for
    // example, 968 px over 4 lanes gives 242 px per lane.
    val mainAxisCellSize = availableMainAxis / mainAxisLineCount

    val itemCount = itemProvider.itemCount

    // Build (or fetch from cache) the placement of all items. Spans are passed in main/cross
    // axis terms.
    val placementResult = placementCache.get(
        itemProvider,
        crossAxisCount,
        mainAxisLineCount,
        { i ->
            val s = itemProvider.spanOf(i)
            // In a vertical grid the column span lies across the scroll axis; in a horizontal grid
            // the row span does. The first lambda therefore yields the cross span and the second
            // yields the main span.
            if (isVertical) s.columnSpan else s.rowSpan
        },
        { i ->
            val s = itemProvider.spanOf(i)
            if (isVertical) s.rowSpan else s.columnSpan
        },
    )
    state.latestPlacementResult = placementResult
    state.mainAxisLineCount = mainAxisLineCount
    state.crossAxisLineCount = crossAxisCount

    // Total scrollable extent along the main axis: from 0 to the last lane's end + padding.
    val mainAxisTotalPx = mainAxisStartPadding +
        mainAxisCellSize * placementResult.totalRowCount +
        mainAxisEndPadding

    // This runs before currentScrollOffsetPx is read below, so the lane range uses the offset as
    // it stands after the new cell size and extent are applied.
    state.applyMeasureResult(
        mainAxisCellSize,
        viewportMainAxisPx,
        mainAxisTotalPx,
    )
    // This is read before schedulePrefetch overwrites the stored value, so consumedScroll below
    // measures movement since the previous pass.
    val prevScrollPositionPx = state.lastScrollOffsetPxForPrefetch
    val scrollPositionPx = state.currentScrollOffsetPx.toInt()

    // Visible range in main-axis cell coordinates. Lanes start after the start padding and show
    // through both paddings.
    val firstVisibleLane = if (mainAxisCellSize <= 0) 0
    else ((scrollPositionPx - mainAxisStartPadding) / mainAxisCellSize)
        .coerceIn(0, (placementResult.totalRowCount - 1).coerceAtLeast(0))
    // Example with scroll 500, padding 16, cell 242 and viewport 1000: first is 484/242 = 2, and
    // last is 1483/242 = 6, clamped to totalRowCount - 1. The -1 keeps a lane that starts exactly
    // at the viewport's end out of range. When the cell size is 0, every lane is taken.
    val lastVisibleLane = if (mainAxisCellSize <= 0) {
        placementResult.totalRowCount - 1
    } else {
        ((scrollPositionPx - mainAxisStartPadding + viewportMainAxisPx - 1) / mainAxisCellSize)
            .coerceIn(firstVisibleLane, (placementResult.totalRowCount - 1).coerceAtLeast(firstVisibleLane))
    }

    // The scratch array is reused across passes. It is reallocated only when too small; otherwise
    // only its first itemCount entries are cleared, which keeps an item spanning several lanes
    // from being collected twice.
    if (state.visitedIndicesScratch.size < itemCount) {
        state.visitedIndicesScratch = BooleanArray(itemCount)
    } else {
        state.visitedIndicesScratch.fill(false, 0, itemCount)
    }
    val visited = state.visitedIndicesScratch

    // Expand the natural render range to include any item currently dragged (suppressed) so
    // Compose can measure it and call Modifier.animateItem(), triggering the placement
    // animation.
    val suppressedKey = state.suppressPlacementAnimationKey
    val suppressedLaneRange = if (suppressedKey != null) {
        // An index below zero means the key is not in the current data, so no extra lanes are
        // rendered.
        val idx = itemProvider.getIndex(suppressedKey)
        if (idx >= 0) {
            placementResult.placements.getOrNull(idx)?.let { p ->
                p.row..(p.row + p.rowSpan - 1)
            }
        } else null
    } else null

    // The widened range can reach far outside the viewport, and every lane between it and the
    // visible range is rendered too.
    val renderFirstVisibleLane = if (suppressedLaneRange != null) {
        minOf(firstVisibleLane, suppressedLaneRange.first)
    } else firstVisibleLane
    val renderLastVisibleLane = if (suppressedLaneRange != null) {
        maxOf(lastVisibleLane, suppressedLaneRange.last)
    } else lastVisibleLane

    val naturalVisibleIndices = ArrayList<Int>()
    // This guard keeps an empty grid from indexing rowToItemIndices with the range computed above.
    if (placementResult.totalRowCount > 0) {
        for (lane in renderFirstVisibleLane..renderLastVisibleLane) {
            val idxs = placementResult.rowToItemIndices[lane]
            for (idx in idxs) {
                if (!visited[idx]) {
                    visited[idx] = true
                    naturalVisibleIndices.add(idx)
                }
            }
        }
    }

    // Direction uses the true visible lanes, while the render set includes dragged-item lanes, so
    // prefetch skips anything already composed.
    schedulePrefetch(
        state = state,
        placementResult = placementResult,
        renderIndices = naturalVisibleIndices.toHashSet(),
        firstVisibleLane = firstVisibleLane,
        lastVisibleLane = lastVisibleLane,
        mainAxisCellSize = mainAxisCellSize,
        crossAxisLineSize = crossAxisLineSize,
        isVertical = isVertical,
    )

    val measured = SpannedGridMeasuredItemProvider(
        itemProvider = itemProvider,
        measureScope = measureScope,
        itemAnimator = state.itemAnimator,
    )

    val positioned = ArrayList<SpannedGridMeasuredItem>(naturalVisibleIndices.size)
    val visibleItemsInfo = ArrayList<LazySpannedGridItemInfo>(naturalVisibleIndices.size)

    for (itemIndex in naturalVisibleIndices) {
        val placement = placementResult.placements[itemIndex]
        // row, column and their spans are reported in screen terms for item info, while lanePos,
        // crossPos and their spans stay in main and cross terms for sizing.
        val row = if (isVertical) placement.row else placement.column
        val column = if (isVertical) placement.column else placement.row
        val rowSpan = if (isVertical) placement.rowSpan else placement.columnSpan
        val columnSpan = if (isVertical) placement.columnSpan else placement.rowSpan
        val lanePos = placement.row
        val crossPos = placement.column
        val laneSpan = placement.rowSpan
        val crossSpan = placement.columnSpan

        // For example, a 2-lane item with 242 px cells is 484 px along the main axis.
        val mainAxisItemSize = mainAxisCellSize * laneSpan
        val crossAxisItemSize = crossAxisLineSize * crossSpan

        val mainAxisContentOffset = mainAxisStartPadding + lanePos * mainAxisCellSize
        val crossAxisContentOffset = crossAxisStartPadding + crossPos * crossAxisLineSize

        val itemContentOffsetX = if (isVertical) crossAxisContentOffset else mainAxisContentOffset
        val itemContentOffsetY = if (isVertical) mainAxisContentOffset else crossAxisContentOffset

        val itemWidth = if (isVertical) crossAxisItemSize else mainAxisItemSize
        val itemHeight = if (isVertical) mainAxisItemSize else crossAxisItemSize

        // Only the main-axis coordinate moves with scroll; for example, lane 3 with padding 16 and
        // cell 242 sits at 742, which becomes 242 on screen at scroll 500.
        val laidPositionX = if (isVertical) itemContentOffsetX else itemContentOffsetX - scrollPositionPx
        val laidPositionY = if (isVertical) itemContentOffsetY - scrollPositionPx else itemContentOffsetY

        val key = itemProvider.getKey(itemIndex)

        val itemConstraints = Constraints.fixed(itemWidth, itemHeight)
        val measuredItem = measured.getAndMeasure(
            index = itemIndex,
            column = crossPos,
            columnSpan = crossSpan,
            constraints = itemConstraints,
        )
        measuredItem.position(laidPositionX, laidPositionY, viewportWidthPx, viewportHeightPx)
        // The dragged item is measured and positioned like the others but is flagged so it jumps
        // to its new slot without a placement animation.
        measuredItem.skipPlacementAnimation = key == state.suppressPlacementAnimationKey
        positioned.add(measuredItem)

        visibleItemsInfo.add(
            LazySpannedGridItemInfo(
                index = itemIndex,
                key = key,
                row = row,
                column = column,
                rowSpan = rowSpan,
                columnSpan = columnSpan,
                offset = IntOffset(laidPositionX, laidPositionY),
                size = IntSize(itemWidth, itemHeight),
            ),
        )
    }

    // Positive when the offset has decreased since the last recorded prefetch offset; it is
    // rounded to whole pixels.
    val scrollDelta = prevScrollPositionPx - state.currentScrollOffsetPx
    val consumedScroll = scrollDelta.roundToInt()

    // The animator gets every item positioned this pass together with the key-to-index map, so it
    // can match items by key against earlier passes.
    state.itemAnimator.onMeasured(
        consumedScroll,
        viewportWidthPx,
        viewportHeightPx,
        positioned,
        itemProvider.keyIndexMap,
        measured,
        isVertical,
        false,
        crossAxisCount,
        false,
        0,
        viewportMainAxisPx,
        state.coroutineScope,
        graphicsContext,
    )

    val animationSuppressedKey = state.suppressPlacementAnimationKey
    // This is true if any item other than the dragged one has a placement animation running on any
    // of its placeables.
    state.hasActiveAnimations = positioned.fastAny {
        it.key != animationSuppressedKey &&
        it.placeables.indices.any { i ->
            state.itemAnimator.getAnimation(it.key, i)?.isPlacementAnimationInProgress == true
        }
    }

    // Size of a single cell in screen orientation.
    val cellWidthPx = if (isVertical) crossAxisLineSize else mainAxisCellSize
    val cellHeightPx = if (isVertical) mainAxisCellSize else crossAxisLineSize

    state.layoutInfo = LazySpannedGridLayoutInfo(
        visibleItemsInfo = visibleItemsInfo,
        totalLaneCount = placementResult.totalRowCount,
        viewportSize = IntSize(viewportWidthPx, viewportHeightPx),
        cellSizePx = IntSize(cellWidthPx, cellHeightPx),
        orientation = orientation,
    )

    return measureScope.layout(viewportWidthPx, viewportHeightPx) {
        positioned.fastForEach { item ->
            item.place(this, isLookingAhead = false)
        }
    }
}

/**
 * Premeasures the items of the single lane just past the visible range in the scroll direction,
 * keeping at most one lane's handles in state at a time.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun schedulePrefetch(
    state: LazySpannedGridState,
    placementResult: SpannedGridPlacementResult,
    renderIndices: Set<Int>,
    firstVisibleLane: Int,
    lastVisibleLane: Int,
    mainAxisCellSize: Int,
    crossAxisLineSize: Int,
    isVertical: Boolean,
) {
    // Returning here skips the offset update below, so lastScrollOffsetPxForPrefetch keeps its old
    // value.
    val pf = state.prefetchState ?: return
    if (mainAxisCellSize <= 0 || crossAxisLineSize <= 0) return

    // Determine scroll direction: prefetch the lane just beyond the visible range in that direction.
    val currentPos = state.currentScrollOffsetPx
    val delta = currentPos - state.lastScrollOffsetPxForPrefetch
    state.lastScrollOffsetPxForPrefetch = currentPos

    val prefetchLane = when {
        // A growing offset means moving toward the end, so the lane after the last visible one is
        // prefetched; a zero delta selects no lane.
        delta > 0f -> lastVisibleLane + 1
        delta < 0f -> firstVisibleLane - 1
        else -> -1
    }
    // When there is no lane to prefetch, outstanding handles are cancelled once and prefetchedLine
    // is reset to -1, so later passes with no lane do nothing.
    if (prefetchLane < 0 || prefetchLane >= placementResult.totalRowCount) {
        if (state.prefetchedLine != -1) {
            state.prefetchHandles.forEach { it.cancel() }
            state.prefetchHandles = emptyList()
            state.prefetchedLine = -1
        }
        return
    }

    // The same lane as last time keeps its existing handles, and nothing is rescheduled.
    if (prefetchLane == state.prefetchedLine) return

    state.prefetchHandles.forEach { it.cancel() }
    state.prefetchedLine = prefetchLane

    val handles = ArrayList<LazyLayoutPrefetchState.PrefetchHandle>()
    val indices = placementResult.rowToItemIndices[prefetchLane]
    for (idx in indices) {
        // An item spanning into this lane from a visible lane is already composed and is skipped.
        if (renderIndices.contains(idx)) continue
        val p = placementResult.placements[idx]
        // Sizes are computed as in measureSpannedGrid so premeasured constraints match the fixed
        // constraints used when the item becomes visible.
        val mainAxisSize = mainAxisCellSize * p.rowSpan
        val crossAxisSize = crossAxisLineSize * p.columnSpan
        val w = if (isVertical) crossAxisSize else mainAxisSize
        val h = if (isVertical) mainAxisSize else crossAxisSize
        handles.add(
            pf.schedulePrecompositionAndPremeasure(
                index = idx,
                constraints = Constraints.fixed(w, h),
            ),
        )
    }
    state.prefetchHandles = handles
}
