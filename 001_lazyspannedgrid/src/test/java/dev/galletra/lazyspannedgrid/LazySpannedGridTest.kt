/*
 * Runs Compose UI tests on a 3-lane, 4-line grid at density 1, so dp values equal pixels. A
 * DisposableEffect records which items are composed, and a layout modifier records the constraints
 * each item is measured with. The tests check span placement, the axis swap and right-to-left
 * mirroring, the scroll limits, composition of lines inside the padding, prefetch and its
 * cancelling, and placement animation. A local prefetch scheduler queues requests until
 * runPrefetch drains them.
 */
package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalPlatformPrefetchScheduler
import androidx.compose.ui.platform.PlatformPrefetchRequest
import androidx.compose.ui.platform.PlatformPrefetchRequestScope
import androidx.compose.ui.platform.PlatformPrefetchScheduler
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

@OptIn(InternalComposeUiApi::class)
class LazySpannedGridTest {
    @get:Rule
    val rule = createComposeRule()

    private val state = LazySpannedGridState()
    private val composed = mutableSetOf<Int>()
    private val measured = mutableMapOf<Int, Constraints>()

    // The test host has no prefetch scheduler of its own: this one runs the requests on demand.
    private val prefetchRequests = ArrayDeque<PlatformPrefetchRequest>()
    /**
     * Both priorities go into a single FIFO queue, so the requests run in the order they were
     * scheduled.
     */
    private val prefetchScheduler = object : PlatformPrefetchScheduler {
        override fun scheduleHighPriorityPrefetch(request: PlatformPrefetchRequest) = prefetchRequests.addLast(request)
        override fun scheduleLowPriorityPrefetch(request: PlatformPrefetchRequest) = prefetchRequests.addLast(request)
    }

    private fun runPrefetch() {
        rule.runOnIdle {
            val scope = object : PlatformPrefetchRequestScope {
                // An unlimited time budget lets every request finish in one go.
                override fun availableTimeNanos() = Long.MAX_VALUE
            }
            // The queue is checked again after each request, so requests queued while the queue is
            // being drained also run.
            while (prefetchRequests.isNotEmpty()) with(prefetchRequests.removeFirst()) { scope.execute() }
        }
        // Waiting for idle lets the compositions and layouts started by the prefetch settle before
        // the asserts.
        rule.waitForIdle()
    }

    /**
     * 3 lanes of 100 and 4 lines of 90 per viewport, with 10 of spacing and padding. Item 1 is three
     * lanes wide and item 4 two rows high, so items 2 and 5 fill the holes they leave on row 0.
     */
    private fun setGrid(
        orientation: Orientation = Orientation.Vertical,
        direction: LayoutDirection = LayoutDirection.Ltr,
        items: List<Int> = List(40) { it },
        animate: Boolean = false,
        padding: PaddingValues = PaddingValues(10.dp),
    ) = rule.setContent {
        // At density 1, the pixel offsets in layoutInfo match the dp values used in the position
        // asserts.
        CompositionLocalProvider(
            LocalDensity provides Density(1f),
            LocalLayoutDirection provides direction,
            LocalPlatformPrefetchScheduler provides prefetchScheduler,
        ) {
            val vertical = orientation == Orientation.Vertical
            // The size swaps with the orientation, so the main axis is always 410 and the cross
            // axis 340. That gives cells of (340 − 20 − 20) / 3 = 100 and (410 − 20 − 30) / 4 =
            // 90.
            LazySpannedGrid(
                crossAxisCount = 3,
                mainAxisLineCount = 4,
                modifier = Modifier.testTag("grid").size(if (vertical) 340.dp else 410.dp, if (vertical) 410.dp else 340.dp),
                state = state,
                orientation = orientation,
                mainAxisSpacing = 10.dp,
                crossAxisSpacing = 10.dp,
                contentPadding = padding,
            ) {
                // Keys and spans follow the item's value, not its position, so a moved value keeps
                // both its key and its span.
                items(items.size, key = { items[it] }, span = { index ->
                    when (items[index]) {
                        // This span is three lanes wide, which is the whole cross axis.
                        1 -> SpannedGridItemSpan(3, 1)
                        3 -> SpannedGridItemSpan(2, 1)
                        4 -> SpannedGridItemSpan(1, 2)
                        else -> SpannedGridItemSpan(1, 1)
                    }.let { if (vertical) it else SpannedGridItemSpan(it.rowSpan, it.columnSpan) }
                }) { index ->
                    val item = items[index]
                    // Keyed by the item, the effect adds the value when it is composed and removes
                    // it on disposal, so composed holds only the live items.
                    DisposableEffect(item) {
                        composed += item
                        onDispose { composed -= item }
                    }
                    Box(
                        Modifier.testTag("item$item")
                            .layout { measurable, constraints ->
                                measured[item] = constraints
                                val placeable = measurable.measure(constraints)
                                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                            }
                            .then(if (animate) Modifier.animateItem() else Modifier),
                    )
                }
            }
        }
    }

    /**
     * first throws if no visible item has the key, so an item that was not laid out fails the
     * test.
     */
    private fun info(key: Int) = state.layoutInfo.visibleItemsInfo.first { it.key == key }

    @Test
    fun verticalGridPlacesMixedSpansAndComposesOnlyVisibleLines() {
        setGrid()
        // Row 0, lane 0 sits at the padding origin, with one cell of width 100.
        rule.onNodeWithTag("item0").assertPositionInRootIsEqualTo(10.dp, 10.dp).assertWidthIsEqualTo(100.dp)
        rule.onNodeWithTag("item2").assertPositionInRootIsEqualTo(120.dp, 10.dp)
        // Item 1 finds no room on row 0 and goes to row 1 at y = 10 + 100. Its width is 3 × 100 +
        // 2 × 10 = 320.
        rule.onNodeWithTag("item1").assertPositionInRootIsEqualTo(10.dp, 110.dp).assertWidthIsEqualTo(320.dp)
        rule.onNodeWithTag("item5").assertPositionInRootIsEqualTo(230.dp, 10.dp)
        // Row 2 holds the two lanes of item 3 and item 4, which goes on into row 3 beside items 6 and 7.
        assertEquals(IntSize(210, 90), info(3).size)
        // Item 4 is at row 2, lane 2, so x = 10 + 2 × 110 = 230 and y = 10 + 2 × 100 = 210. Its
        // height is 2 × 90 + 10 = 190.
        assertEquals(IntOffset(230, 210), info(4).offset)
        assertEquals(IntSize(100, 190), info(4).size)
        // Item 7 is at row 3, lane 1, so x = 10 + 110 = 120 and y = 10 + 300 = 310.
        assertEquals(IntOffset(120, 310), info(7).offset)
        // Rows 0 to 3 fill the viewport and hold exactly items 0 to 7.
        assertEquals((0..7).toSet(), composed)

        // Item 30 lies far below the viewport, yet it is expected to be composed once it becomes
        // the suppressed key.
        state.suppressPlacementAnimationKey = 30
        rule.waitForIdle()
        assertTrue(30 in composed)
    }

    @Test
    fun horizontalAndRightToLeftGridsSwapAxesAndMirror() {
        setGrid(Orientation.Horizontal, LayoutDirection.Rtl)
        // Lines run along x from the right, lanes along y; item 1 is now three lanes high.
        rule.onNodeWithTag("item0").assertPositionInRootIsEqualTo(310.dp, 10.dp)
        // Lane 1 runs along y, at 10 + 110 = 120.
        rule.onNodeWithTag("item2").assertPositionInRootIsEqualTo(310.dp, 120.dp)
        rule.onNodeWithTag("item1").assertPositionInRootIsEqualTo(210.dp, 10.dp)
        assertEquals(1, info(1).column)
        assertEquals(3, info(1).rowSpan)
        assertEquals(IntSize(90, 320), info(1).size)
    }

    @Test
    fun scrollsByDragAndScrollToItemWithinBothEnds() {
        setGrid()
        rule.onNodeWithTag("grid").performTouchInput { swipeUp() }
        rule.waitForIdle()
        assertTrue(state.firstVisibleItemIndex > 0)

        runBlocking { state.scrollBy(-1e6f) }
        rule.waitForIdle()
        // The offset is clamped to the range from 0 to the maximum, so an overscroll of −1e6 stops
        // at 0.
        assertEquals(0f, state.currentScrollOffsetPx)

        runBlocking { state.scrollToItem(8, 5) }
        rule.waitForIdle()
        // Item 8 sits on row 4: 4 lines of 100 stride plus 5.
        assertEquals(405f, state.currentScrollOffsetPx)
        assertEquals(8, state.firstVisibleItemIndex)
        assertEquals(5, state.firstVisibleItemScrollOffset)
        val layout = state.layoutInfo
        assertEquals(IntOffset(10, 10 + 400 - 405), info(8).offset)
        assertEquals(4, info(8).row)
        assertEquals(IntSize(340, 410), layout.viewportSize)
        // This is the cell size worked out from the viewport, lanes and lines, with padding and
        // spacing removed.
        assertEquals(IntSize(100, 90), layout.cellSize)
        assertEquals(Orientation.Vertical, layout.orientation)

        // 40 items fill 15 rows: content 20 + 15 * 90 + 14 * 10 = 1510, so at most 1100.
        runBlocking { state.scrollBy(1e6f) }
        rule.waitForIdle()
        assertEquals(15, state.layoutInfo.totalRows)
        // Scrolling 1e6 forward stops at 1510 − 410.
        assertEquals(1100f, state.currentScrollOffsetPx)
        assertFalse(state.canScrollForward)
    }

    @Test
    fun composesLinesThatShowInTheContentPadding() {
        // 60 of padding above and below: lines of 65 with a stride of 75, line L at 60 + 75 L.
        setGrid(padding = PaddingValues(10.dp, 60.dp))
        runBlocking { state.scrollBy(76f) }
        rule.waitForIdle()
        // Line 0 still shows at the top down to 49, and line 5 (items 11 to 13) from 359 at the bottom.
        assertEquals(IntOffset(10, -16), info(0).offset)
        assertEquals(IntOffset(10, 359), info(11).offset)
        assertTrue(composed.containsAll(listOf(0, 2, 5, 11, 12, 13)))
    }

    @Test
    fun prefetchesTheNextLineAndCancelsIt() {
        setGrid()
        runBlocking { state.scrollBy(5f) }
        runPrefetch()
        // Rows 0..4 are in view at offset 5, row 4 in the bottom padding; row 5 holds items 11..13,
        // premeasured as cells.
        assertEquals(5, state.prefetchedLine)
        // Row 5 starts at 10 + 500 − 5 = 505, below the 410 viewport, so its items are composed
        // only through the prefetch.
        assertTrue(composed.containsAll(listOf(11, 12, 13)))
        assertEquals(Constraints.fixed(100, 90), measured[12])

        runBlocking { state.scrollBy(100f) }
        rule.waitForIdle()
        // At offset 105, row 5 comes into view at y = 405, and the prefetch moves on to row 6.
        assertEquals(6, state.prefetchedLine)

        // A pass with no movement cancels the prefetch.
        state.suppressPlacementAnimationKey = 0
        rule.waitForIdle()
        runPrefetch()
        assertEquals(-1, state.prefetchedLine)
        // Item 15 is on row 6, whose prefetch was cancelled before the queue was drained.
        assertFalse(15 in composed)
    }

    @Test
    fun animateItemSlidesReorderedItemsUnlessSuppressed() {
        val items = mutableStateListOf(*Array(40) { it })
        setGrid(items = items, animate = true)
        // With the clock stepped by hand, the test can look at the middle of an animation.
        rule.mainClock.autoAdvance = false

        // The also block runs first, so items[2] becomes 0 and then items[0] becomes 2. This swaps
        // keys 0 and 2, and both are 1 × 1, so key 0 moves from lane 0 to lane 1.
        items[0] = 2.also { items[2] = 0 }
        rule.mainClock.advanceTimeByFrame()
        rule.mainClock.advanceTimeByFrame()
        rule.mainClock.advanceTimeBy(50)
        // 50 ms in, the item is between x = 10 and x = 120, so the placement animation is still
        // running.
        assertTrue(state.hasActiveAnimations)
        val x = rule.onNodeWithTag("item0").fetchSemanticsNode().positionInRoot.x
        assertTrue("item 0 is on its way, at $x", x > 10f && x < 120f)
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithTag("item0").assertPositionInRootIsEqualTo(120.dp, 10.dp)
        assertFalse(state.hasActiveAnimations)

        // With key 0 suppressed, swapping it back puts it straight at its cell, with no slide.
        state.suppressPlacementAnimationKey = 0
        items[0] = 0.also { items[2] = 2 }
        rule.mainClock.advanceTimeByFrame()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithTag("item0").assertPositionInRootIsEqualTo(10.dp, 10.dp)

        // An item moved out of view slides down its own lane toward the bottom edge.
        items.add(30, items.removeAt(4))
        rule.mainClock.advanceTimeBy(100)
        val position = rule.onNodeWithTag("item4").fetchSemanticsNode().positionInRoot
        assertTrue("item 4 is at $position", position.x == 230f && position.y > 210f)
    }
}
