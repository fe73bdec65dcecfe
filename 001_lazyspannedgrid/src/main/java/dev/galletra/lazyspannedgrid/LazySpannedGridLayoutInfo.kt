package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * A laid-out item: its visual [row] and [column] with their spans, and its [offset] and [size] in
 * pixels relative to the viewport (content padding included).
 */
data class LazySpannedGridItemInfo(
    val index: Int,
    val key: Any,
    val row: Int,
    val column: Int,
    val rowSpan: Int,
    val columnSpan: Int,
    val offset: IntOffset,
    val size: IntSize,
)

/** What the last measure pass laid out. */
data class LazySpannedGridLayoutInfo(
    val visibleItemsInfo: List<LazySpannedGridItemInfo>,
    val totalRows: Int,
    val viewportSize: IntSize,
    val cellSize: IntSize,
    val orientation: Orientation,
)
