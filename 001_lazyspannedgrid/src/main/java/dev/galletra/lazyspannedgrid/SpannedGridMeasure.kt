package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import kotlin.math.roundToInt

/**
 * Produces a [MeasureResult] for a [LazySpannedGrid].
 *
 * This is the core measurement function for the lazy spanned grid. It orchestrates:
 *
 * 1. **Layout metrics**: Computes the cross-axis and main-axis line sizes from the
 *    available space and grid configuration (including spacing).
 *
 * 2. **Span resolution**: Calls [SpannedGridPlacementCache.get] to determine each item's cell
 *    placement in the 2D grid.
 *
 * 3. **Visibility window**: Uses the current scroll offset and viewport size to determine
 *    which main-axis lines are visible, then collects the item indices on those lines via
 *    the placement result's reverse lookup table.
 *
 * 4. **Measurement**: For each visible item, calculates pixel constraints based on the item's
 *    row/column span and spacing, then delegates to [SpannedGridMeasuredItemProvider] for measurement.
 *
 * 5. **Positioning**: Computes each item's pixel offset relative to the viewport, accounting
 *    for scroll offset, contentPadding, and orientation (swapping width/height for horizontal grids).
 *
 * 6. **State updates**: Applies measurement results to [state], publishes [LazySpannedGridLayoutInfo],
 *    and schedules prefetch for upcoming lines based on scroll direction.
 *
 * 7. **Animation support**: Delegates to [state.itemAnimator] for item enter/exit/placement animations.
 */
internal fun measureSpannedGrid(
    measureScope: LazyLayoutMeasureScope,
    itemProvider: LazySpannedGridItemProvider,
    state: LazySpannedGridState,
    orientation: Orientation,
    crossAxisCount: Int,
    mainAxisLineCount: Int,
    mainAxisSpacing: Dp,
    crossAxisSpacing: Dp,
    contentPadding: PaddingValues,
    layoutDirection: LayoutDirection,
    constraints: Constraints,
    placementCache: SpannedGridPlacementCache,
    graphicsContext: GraphicsContext,
): MeasureResult {
    val isVertical = orientation == Orientation.Vertical
    // Start and end come from the layout direction, so in right-to-left layouts they are the right
    // and left padding. A horizontal grid uses start/end for the main axis and top/bottom for the
    // cross axis.
    val contentStartPadding = measureScope.run { contentPadding.calculateStartPadding(layoutDirection).roundToPx() }
    val contentEndPadding = measureScope.run { contentPadding.calculateEndPadding(layoutDirection).roundToPx() }
    val topPadding = measureScope.run { contentPadding.calculateTopPadding().roundToPx() }
    val bottomPadding = measureScope.run { contentPadding.calculateBottomPadding().roundToPx() }
    val mainAxisStartPadding = if (isVertical) topPadding else contentStartPadding
    val mainAxisEndPadding = if (isVertical) bottomPadding else contentEndPadding
    val crossAxisStartPadding = if (isVertical) contentStartPadding else topPadding
    val crossAxisEndPadding = if (isVertical) contentEndPadding else bottomPadding

    val mainAxisMaxSize = if (isVertical) constraints.maxHeight else constraints.maxWidth
    val crossAxisMaxSize = if (isVertical) constraints.maxWidth else constraints.maxHeight

    // If the padding is larger than the viewport, the available size clamps to zero rather than
    // going negative.
    val mainAxisAvailableSize = (mainAxisMaxSize - mainAxisStartPadding - mainAxisEndPadding).coerceAtLeast(0)
    val crossAxisAvailableSize = (crossAxisMaxSize - crossAxisStartPadding - crossAxisEndPadding).coerceAtLeast(0)

    val containerWidth = if (isVertical) crossAxisMaxSize else mainAxisMaxSize
    val containerHeight = if (isVertical) mainAxisMaxSize else crossAxisMaxSize

    val mainAxisSpacingPx = measureScope.run { mainAxisSpacing.roundToPx() }
    val crossAxisSpacingPx = measureScope.run { crossAxisSpacing.roundToPx() }

    // Cells share what is left after the gaps. For example, 1000px across 4 lanes with 8px spacing
    // gives 1000 - 24 = 976, so each lane is 244px. Integer division drops any remainder.
    val crossAxisSpaceMinusSpacing = crossAxisAvailableSize - (crossAxisSpacingPx * (crossAxisCount - 1))
    val crossAxisLineSize = (crossAxisSpaceMinusSpacing / crossAxisCount).coerceAtLeast(0)

    // The main-axis line size is derived from the viewport, so exactly mainAxisLineCount lines
    // fill it.
    val mainAxisSpaceMinusSpacing = mainAxisAvailableSize - (mainAxisSpacingPx * (mainAxisLineCount - 1))
    val mainAxisLineSize = (mainAxisSpaceMinusSpacing / mainAxisLineCount).coerceAtLeast(0)

    val itemCount = itemProvider.itemCount

    // The cache always works in main/cross terms. Its "row" is a main-axis line and its "column"
    // is a cross-axis lane, so a horizontal grid swaps the item's spans here.
    val placementResult = placementCache.get(
        itemProvider = itemProvider,
        crossAxisCount = crossAxisCount,
        minLineCount = mainAxisLineCount,
        crossAxisSpanOf = { index ->
            val span = itemProvider.spanOf(index)
            if (isVertical) span.columnSpan else span.rowSpan
        },
        mainAxisSpanOf = { index ->
            val span = itemProvider.spanOf(index)
            if (isVertical) span.rowSpan else span.columnSpan
        },
    )

    state.latestPlacementResult = placementResult
    state.mainAxisLineCount = mainAxisLineCount
    state.crossAxisLineCount = crossAxisCount

    val mainAxisLineWithSpacing = mainAxisLineSize + mainAxisSpacingPx
    val crossAxisLineWithSpacing = crossAxisLineSize + crossAxisSpacingPx
    // Full scrollable extent. For example, 10 rows of 100px with 8px spacing gives 1000 + 72 plus
    // both paddings. With no rows, the spacing term clamps to zero and only the padding remains.
    val totalMainAxisSize = placementResult.totalRowCount * mainAxisLineSize +
        (placementResult.totalRowCount - 1).coerceAtLeast(0) * mainAxisSpacingPx +
        mainAxisStartPadding + mainAxisEndPadding

    state.applyMeasureResult(
        lineSize = mainAxisLineSize,
        spacing = mainAxisSpacingPx,
        viewportMainSize = mainAxisMaxSize,
        totalContentMainSize = totalMainAxisSize,
    )

    // This must be read before scheduleSpannedGridPrefetch, which overwrites
    // lastScrollOffsetPxForPrefetch. Otherwise scrollDelta below would always be zero.
    val previousScrollOffset = state.lastScrollOffsetPxForPrefetch
    val scrollOffsetInt = state.currentScrollOffsetPx.toInt()

    val firstVisibleLine: Int
    val lastVisibleLine: Int

    // A zero line stride would make the division below fail, so every line is treated as visible.
    if (mainAxisLineWithSpacing <= 0) {
        firstVisibleLine = 0
        lastVisibleLine = placementResult.totalRowCount - 1
    } else {
        // Lines start after the start padding and show through both paddings. For example, an offset
        // of 250 with no padding and a 108px stride (100 + 8) puts the first visible line at 2.
        firstVisibleLine = ((scrollOffsetInt - mainAxisStartPadding) / mainAxisLineWithSpacing).coerceIn(0, placementResult.totalRowCount - 1)
        lastVisibleLine = ((scrollOffsetInt - mainAxisStartPadding + mainAxisMaxSize - 1) / mainAxisLineWithSpacing)
            .coerceIn(firstVisibleLine, placementResult.totalRowCount - 1)
    }

    // The scratch array is reused across passes. It is reallocated only when too small; otherwise
    // just the first itemCount entries are cleared.
    if (state.visitedIndicesScratch.size < itemCount) {
        state.visitedIndicesScratch = BooleanArray(itemCount)
    } else {
        state.visitedIndicesScratch.fill(false, 0, itemCount)
    }

    val visitedIndices = state.visitedIndicesScratch

    // Determine the line range that must be rendered, including the dragged item's
    // line (which may be outside the visible range).
    val suppressKey = state.suppressPlacementAnimationKey
    // Covers rows row..row+rowSpan-1 of the suppressed item. This is null if the key has no index
    // or placement, which leaves the render range equal to the visible range.
    val draggedLineRange: IntRange? = suppressKey?.let { key ->
        val idx = itemProvider.getIndex(key)
        val p = if (idx >= 0) placementResult.placements.getOrNull(idx) else null
        p?.let { it.row..(it.row + it.rowSpan - 1) }
    }
    // The range stays contiguous, so every line between the viewport and the dragged item is
    // composed too.
    val renderFirstLine = draggedLineRange?.let { minOf(firstVisibleLine, it.first) } ?: firstVisibleLine
    val renderLastLine = draggedLineRange?.let { maxOf(lastVisibleLine, it.last) } ?: lastVisibleLine

    // Collect item indices from ALL lines in the render range (visible + dragged item's line).
    // This ensures the dragged item is in visibleItemsInfo even when scrolled out of view.
    val visibleItemIndices = ArrayList<Int>()

    for (line in renderFirstLine..renderLastLine) {
        if (placementResult.totalRowCount > 0) {
            // An item spanning several rows is listed under each of them. The visited flags keep
            // it from being measured more than once.
            for (itemIndex in placementResult.rowToItemIndices[line]) {
                if (!visitedIndices[itemIndex]) {
                    visitedIndices[itemIndex] = true
                    visibleItemIndices.add(itemIndex)
                }
            }
        }
    }

    // Receives the visible set so that items already being measured are not prefetched again.
    scheduleSpannedGridPrefetch(
        state = state,
        placementResult = placementResult,
        visibleItemIndices = visibleItemIndices.toHashSet(),
        firstVisibleLine = firstVisibleLine,
        lastVisibleLine = lastVisibleLine,
        mainAxisLineSize = mainAxisLineSize,
        crossAxisLineSize = crossAxisLineSize,
        mainAxisSpacing = mainAxisSpacingPx,
        crossAxisSpacing = crossAxisSpacingPx,
        isVertical = isVertical,
    )

    val measuredItems = ArrayList<SpannedGridMeasuredItem>(visibleItemIndices.size)
    val visibleItemsInfo = ArrayList<LazySpannedGridItemInfo>(visibleItemIndices.size)

    val horizontalLineSpacing = if (isVertical) crossAxisSpacingPx else mainAxisSpacingPx
    val verticalLineSpacing = if (isVertical) mainAxisSpacingPx else crossAxisSpacingPx

    val measuredItemProvider = SpannedGridMeasuredItemProvider(
        itemProvider = itemProvider,
        measureScope = measureScope,
        itemAnimator = state.itemAnimator,
        horizontalLineSpacing = horizontalLineSpacing,
        verticalLineSpacing = verticalLineSpacing,
        isVertical = isVertical,
    )

    for (originalIndex in visibleItemIndices) {
        val placement = placementResult.placements[originalIndex]

        // The published item info takes the rows and columns as seen on screen.
        // The main/cross values below stay in cache terms for the pixel math.
        val row = if (isVertical) placement.row else placement.column
        val column = if (isVertical) placement.column else placement.row
        val rowSpan = if (isVertical) placement.rowSpan else placement.columnSpan
        val columnSpan = if (isVertical) placement.columnSpan else placement.rowSpan

        val mainAxisIndex = placement.row
        val crossAxisIndex = placement.column
        val mainAxisSpan = placement.rowSpan
        val crossAxisSpan = placement.columnSpan

        // A spanned item also covers the gaps it crosses. For example, 2 lines of 100px with 8px
        // spacing gives 208px.
        val mainAxisSize = (mainAxisLineSize * mainAxisSpan) + (mainAxisSpacingPx * (mainAxisSpan - 1))
        val crossAxisSize = (crossAxisLineSize * crossAxisSpan) + (crossAxisSpacingPx * (crossAxisSpan - 1))

        // Positions are in content coordinates and include the leading padding. Scroll is
        // subtracted only on the main axis below.
        val mainAxisPos = mainAxisStartPadding + (mainAxisIndex * mainAxisLineWithSpacing)
        val crossAxisPos = crossAxisStartPadding + (crossAxisIndex * crossAxisLineWithSpacing)

        val finalX: Int
        val finalY: Int
        val itemWidth: Int
        val itemHeight: Int

        if (isVertical) {
            itemWidth = crossAxisSize
            itemHeight = mainAxisSize
            finalX = crossAxisPos
            finalY = mainAxisPos
        } else {
            itemWidth = mainAxisSize
            itemHeight = crossAxisSize
            finalX = mainAxisPos
            finalY = crossAxisPos
        }

        val adjustedX = if (isVertical) finalX else finalX - scrollOffsetInt
        val adjustedY = if (isVertical) finalY - scrollOffsetInt else finalY

        val key = itemProvider.getKey(originalIndex)
        val itemConstraints = Constraints.fixed(itemWidth, itemHeight)

        val measuredItem = measuredItemProvider.getAndMeasure(originalIndex, crossAxisIndex, crossAxisSpan, itemConstraints)

        measuredItem.position(
            x = adjustedX,
            y = adjustedY,
            layoutWidth = containerWidth,
            layoutHeight = containerHeight,
        )
        // The item whose key is suppressed (e.g. the dragged one) skips its placement animation.
        measuredItem.skipPlacementAnimation = key == state.suppressPlacementAnimationKey
        measuredItems.add(measuredItem)

        visibleItemsInfo.add(
            LazySpannedGridItemInfo(
                index = originalIndex,
                key = key,
                row = row,
                column = column,
                rowSpan = rowSpan,
                columnSpan = columnSpan,
                offset = IntOffset(adjustedX, adjustedY),
                size = IntSize(itemWidth, itemHeight),
            ),
        )
    }

    // This is positive when the content moved back toward its start since the last prefetch pass.
    val scrollDelta = (previousScrollOffset - state.currentScrollOffsetPx).roundToInt()

    state.itemAnimator.onMeasured(
        scrollDelta,
        containerWidth,
        containerHeight,
        measuredItems,
        itemProvider.keyIndexMap,
        measuredItemProvider,
        isVertical,
        false,
        crossAxisCount,
        false,
        0,
        mainAxisMaxSize,
        state.coroutineScope,
        graphicsContext,
        !state.skipItemPlacementAnimation,
    )

    // Propagate animation status to the state.
    // The dragged item is excluded from the in-progress placement animation check.
    // A suppressed item is excluded, so a drag in progress does not keep this flag set.
    state.hasActiveAnimations = measuredItems.any { item: SpannedGridMeasuredItem ->
        if (item.key != suppressKey) {
            item.placeables.indices.any { placeableIndex ->
                state.itemAnimator.getAnimation(item.key, placeableIndex)?.isPlacementAnimationInProgress == true
            }
        } else {
            false
        }
    }

    state.layoutInfo = LazySpannedGridLayoutInfo(
        visibleItemsInfo = visibleItemsInfo,
        totalRows = placementResult.totalRowCount,
        viewportSize = IntSize(containerWidth, containerHeight),
        cellSize = IntSize(
            if (isVertical) crossAxisLineSize else mainAxisLineSize,
            if (isVertical) mainAxisLineSize else crossAxisLineSize,
        ),
        orientation = orientation,
    )

    state.measurePassCount++

    return measureScope.layout(containerWidth, containerHeight) {
        measuredItems.forEach { item ->
            item.place(
                scope = this,
                withAnimation = false,
            )
        }
    }
}

/**
 * Schedules prefetch for upcoming lines based on scroll direction.
 */
private fun scheduleSpannedGridPrefetch(
    state: LazySpannedGridState,
    placementResult: SpannedGridPlacementResult,
    visibleItemIndices: Set<Int>,
    firstVisibleLine: Int,
    lastVisibleLine: Int,
    mainAxisLineSize: Int,
    crossAxisLineSize: Int,
    mainAxisSpacing: Int,
    crossAxisSpacing: Int,
    isVertical: Boolean,
) {
    // Without prefetch state nothing is scheduled, and the stored offset is not updated either.
    val prefetchState = state.prefetchState ?: return

    // Zero-sized cells would produce zero fixed constraints, so prefetch is skipped.
    if (mainAxisLineSize <= 0 || crossAxisLineSize <= 0) return

    val scrollOffset = state.currentScrollOffsetPx
    val delta = scrollOffset - state.lastScrollOffsetPxForPrefetch
    state.lastScrollOffsetPxForPrefetch = scrollOffset

    // The scroll direction since the last pass picks the line just past the trailing or leading
    // edge. No movement yields -1, which falls into the cancel branch.
    val nextLine = when {
        delta > 0f -> lastVisibleLine + 1
        delta < 0f -> firstVisibleLine - 1
        else -> -1
    }

    // Past either end, or when idle, any outstanding prefetch is cancelled and the marker is
    // reset.
    if (nextLine < 0 || nextLine >= placementResult.totalRowCount) {
        if (state.prefetchedLine != -1) {
            state.prefetchHandles.forEach { it.cancel() }
            state.prefetchHandles = emptyList()
            state.prefetchedLine = -1
        }
        return
    }

    // The same line is already scheduled, so its handles are kept rather than restarted.
    if (nextLine == state.prefetchedLine) return

    // Only one line is prefetched at a time, so work for the previous line is cancelled first.
    state.prefetchHandles.forEach { it.cancel() }
    state.prefetchedLine = nextLine

    val handles = ArrayList<LazyLayoutPrefetchState.PrefetchHandle>()
    for (itemIndex in placementResult.rowToItemIndices[nextLine]) {
        // Items spanning into nextLine from a visible row are already measured.
        if (itemIndex in visibleItemIndices) continue
        val placement = placementResult.placements[itemIndex]

        // This uses the same size formula as the measure pass, so premeasure sees the constraints
        // the item will later get.
        val mainAxisSize = (mainAxisLineSize * placement.rowSpan) + (mainAxisSpacing * (placement.rowSpan - 1))
        val crossAxisSize = (crossAxisLineSize * placement.columnSpan) + (crossAxisSpacing * (placement.columnSpan - 1))

        val width: Int
        val height: Int
        if (isVertical) {
            width = crossAxisSize
            height = mainAxisSize
        } else {
            width = mainAxisSize
            height = crossAxisSize
        }

        handles.add(
            prefetchState.schedulePrecompositionAndPremeasure(
                index = itemIndex,
                constraints = Constraints.fixed(width, height),
            ),
        )
    }
    state.prefetchHandles = handles
}
