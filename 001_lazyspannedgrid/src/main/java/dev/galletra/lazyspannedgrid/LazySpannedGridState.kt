package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.lazy.layout.LazyLayoutItemAnimator
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

@Composable
fun rememberLazySpannedGridState(): LazySpannedGridState = remember { LazySpannedGridState() }

/**
 * Scroll position and layout of a [LazySpannedGrid]. The scroll offset is a pixel distance along
 * the main axis, kept between 0 and the content size less the viewport.
 */
class LazySpannedGridState : ScrollableState {
    private var scrollOffset by mutableFloatStateOf(0f)
    private var maxScrollOffset = Float.POSITIVE_INFINITY
    private var lineStride = 0

    private val scrollableState = ScrollableState { delta ->
        val previous = scrollOffset
        scrollOffset = (previous + delta).coerceIn(0f, maxScrollOffset)
        scrollOffset - previous
    }

    /** The key of the item that is placed without placement animation (e.g. while dragged). */
    var suppressPlacementAnimationKey: Any? by mutableStateOf(null)

    var layoutInfo by mutableStateOf(
        LazySpannedGridLayoutInfo(emptyList(), 0, IntSize.Zero, IntSize.Zero, Orientation.Vertical),
    )
        internal set

    /** True while an item other than the suppressed one runs a placement animation. */
    var hasActiveAnimations by mutableStateOf(false)
        internal set

    internal val currentScrollOffsetPx: Float get() = scrollOffset
    internal var lastScrollOffsetPxForPrefetch = 0f
    internal var latestPlacementResult: SpannedGridPlacementResult? = null
    internal var mainAxisLineCount = 0
    internal var crossAxisLineCount = 0
    internal var visitedIndicesScratch = BooleanArray(0)
    internal val prefetchState: LazyLayoutPrefetchState? = LazyLayoutPrefetchState()
    internal var prefetchedLine = -1
    internal var prefetchHandles: List<LazyLayoutPrefetchState.PrefetchHandle> = emptyList()
    internal val itemAnimator = LazyLayoutItemAnimator<SpannedGridMeasuredItem>()
    internal lateinit var coroutineScope: CoroutineScope
    internal var skipItemPlacementAnimation = false
    internal var measurePassCount = 0

    /** Index of the first item on the first visible line. */
    val firstVisibleItemIndex: Int
        get() {
            val placement = latestPlacementResult ?: return 0
            val line = if (lineStride > 0) (scrollOffset / lineStride).toInt() else 0
            return placement.rowToItemIndices.getOrNull(line)?.firstOrNull() ?: 0
        }

    /** How far the viewport starts past the first line of [firstVisibleItemIndex]. */
    val firstVisibleItemScrollOffset: Int
        get() {
            val row = latestPlacementResult?.placements?.getOrNull(firstVisibleItemIndex)?.row ?: 0
            return scrollOffset.toInt() - row * lineStride
        }

    /** Scrolls so that the viewport starts [scrollOffset] pixels past the first line of [index]. */
    suspend fun scrollToItem(index: Int, scrollOffset: Int = 0) {
        val row = latestPlacementResult?.placements?.getOrNull(index)?.row ?: return
        scroll { scrollBy(row * lineStride + scrollOffset - currentScrollOffsetPx) }
    }

    internal fun applyMeasureResult(lineSize: Int, spacing: Int, viewportMainSize: Int, totalContentMainSize: Int) {
        lineStride = lineSize + spacing
        maxScrollOffset = (totalContentMainSize - viewportMainSize).coerceAtLeast(0).toFloat()
        if (scrollOffset > maxScrollOffset) scrollOffset = maxScrollOffset
    }

    override suspend fun scroll(scrollPriority: MutatePriority, block: suspend ScrollScope.() -> Unit) =
        scrollableState.scroll(scrollPriority, block)

    override fun dispatchRawDelta(delta: Float): Float = scrollableState.dispatchRawDelta(delta)

    override val isScrollInProgress: Boolean get() = scrollableState.isScrollInProgress

    override val canScrollForward: Boolean get() = scrollOffset < maxScrollOffset

    override val canScrollBackward: Boolean get() = scrollOffset > 0f
}
