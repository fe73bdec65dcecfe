/*
 * Checks the Reorderable adapter on a 3 by 4 grid of 100 px cells at density 1. drag presses and
 * moves an item, waiting for idle after each step, but never releases, so each test releases when
 * it needs to. The first four tests go through real touch input. The last two call
 * DropTargetSelector and ReorderableDragEndCollector directly against the live grid state.
 * Together they cover center-based moves, vetoes, drag ends that are reported once, the spring
 * back, and edge scrolling.
 */
package dev.galletra.lazyspannedgrid.reorderable_calvin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.galletra.lazyspannedgrid.LazySpannedGrid
import dev.galletra.lazyspannedgrid.LazySpannedGridItemInfo
import dev.galletra.lazyspannedgrid.LazySpannedGridState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ReorderableLazySpannedGridTest {
    @get:Rule
    val rule = createComposeRule()

    private val items = mutableStateListOf(*Array(30) { it })
    /**
     * Moves are recorded as source key to target key.
     */
    private val moves = mutableListOf<Pair<Int, Int>>()
    private val dragEnds = mutableListOf<Pair<Int, Int>>()
    private val gridState = LazySpannedGridState()
    private lateinit var state: ReorderableLazySpannedGridState

    /** 3 lanes and 4 rows of 100. */
    private fun setGrid(longPress: Boolean = false, canDragOver: (LazySpannedGridItemInfo, LazySpannedGridItemInfo) -> Boolean = { _, _ -> true }) =
        rule.setContent {
            CompositionLocalProvider(LocalDensity provides Density(1f)) {
                state = rememberReorderableLazySpannedGridState(
                    gridState = gridState,
                    canDragOver = canDragOver,
                    onDragEnd = { start, end -> dragEnds += start to end },
                ) { from, to ->
                    moves += from.key as Int to to.key as Int
                    // Moves the item from one list index to the other, so the grid follows the new
                    // order.
                    items.add(to.index, items.removeAt(from.index))
                }
                // The grid has no modifier of its own here; the gestures come only from the
                // handles inside each item.
                LazySpannedGrid(3, 4, Modifier.size(300.dp, 400.dp), gridState) {
                    // No span is given, so every item takes a single cell.
                    items(items.size, key = { items[it] }) {
                        val key = items[it]
                        ReorderableItem(state, key) {
                            // The handle modifiers come from the item's
                            // ReorderableCollectionItemScope.
                            val handle = if (longPress) Modifier.longPressDraggableHandle() else Modifier.draggableHandle()
                            Box(Modifier.fillMaxSize().testTag("item$key").then(handle))
                        }
                    }
                }
            }
        }

    /**
     * Each step is a relative move. Waiting for idle lets the auto-advancing clock process it
     * before the next one.
     */
    private fun drag(key: Int, steps: List<Offset>, longPress: Boolean = false) {
        rule.onNodeWithTag("item$key").performTouchInput { down(center) }
        // Held past the long-press timeout.
        if (longPress) rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
        for (step in steps) {
            rule.onNodeWithTag("item$key").performTouchInput { moveBy(step) }
            rule.waitForIdle()
        }
    }

    private fun release(key: Int) = rule.onNodeWithTag("item$key").performTouchInput { up() }

    private fun position(key: Int) = rule.onNodeWithTag("item$key").fetchSemanticsNode().positionInRoot

    @Test
    fun draggingAnItemsCenterIntoAnotherMovesItAndItFollowsThePointer() {
        setGrid()
        // Item 1's center goes from (150, 50) to (150, 160), inside item 4.
        drag(1, listOf(Offset(0f, 30f), Offset(0f, 40f), Offset(0f, 40f)))
        assertEquals(listOf(1 to 4), moves)
        assertEquals(listOf(0, 2, 3, 4, 1), items.take(5))
        assertEquals(1, gridState.suppressPlacementAnimationKey)
        // Laid out in item 4's old cell, drawn under the pointer.
        assertEquals(IntOffset(100, 100), gridState.layoutInfo.visibleItemsInfo.first { it.key == 1 }.offset)
        // The item started at y 0 and the pointer moved 110, so it is drawn at y 110 while laid
        // out at y 100.
        assertEquals(Offset(100f, 110f), position(1))
        release(1)
        rule.waitForIdle()
        assertNull(gridState.suppressPlacementAnimationKey)
    }

    @Test
    fun canDragOverVetoesATarget() {
        // Refuses only item 4, the one cell that item 1's center reaches.
        setGrid(canDragOver = { target, _ -> target.key != 4 })
        drag(1, listOf(Offset(0f, 30f), Offset(0f, 40f), Offset(0f, 40f)))
        assertTrue(moves.isEmpty())
    }

    @Test
    fun releaseReportsTheDragOnceAndSpringsBack() {
        setGrid(longPress = true)
        // Item 2's center goes from (250, 50) to (250, 80), which is still in its own cell, so
        // nothing moves and the drag ends where it began.
        drag(2, listOf(Offset(0f, 30f)), longPress = true)
        // From here frames advance only by hand, so the state just after release can be inspected.
        rule.mainClock.autoAdvance = false
        release(2)
        // One frame after release, the end is reported as 2 to 2 and item 2 is still drawn below
        // its cell.
        rule.mainClock.advanceTimeByFrame()
        assertEquals(listOf(2 to 2), dragEnds)
        assertEquals(2, state.previousDraggingItemKey)
        assertTrue(position(2).y > 0f)
        // 2000 ms is enough for the spring to settle back at (200, 0), and dragEnds still holds a
        // single entry.
        rule.mainClock.advanceTimeBy(2000)
        assertNull(state.previousDraggingItemKey)
        assertEquals(Offset(200f, 0f), position(2))
        assertEquals(listOf(2 to 2), dragEnds)
    }

    @Test
    fun draggingNearTheEdgeScrollsTheGrid() {
        setGrid()
        // Item 7 sits in lane 1 of row 2, centered at y 250. Moving it 150 px down puts its center
        // at 400, the bottom edge.
        drag(7, listOf(Offset(0f, 30f), Offset(0f, 120f)))
        rule.mainClock.advanceTimeBy(500)
        val first = gridState.layoutInfo.visibleItemsInfo.first()
        // A positive value means the content has scrolled down.
        assertTrue(first.row * 100 - first.offset.y > 0)
        release(7)
    }

    @Test
    fun dropTargetSelectorMatchesExactBoundsVetoesFirstAndNeedsTheCenter() {
        setGrid()
        val vetoed = mutableListOf<Any>()
        // The veto records every key it is asked about and refuses key 2.
        val selector = DropTargetSelector(gridState, mutableStateOf({ target, _ -> vetoed.add(target.key); target.key != 2 }))
        // Items 0, 1 and 2 fill row 0.
        selector.beginTrackingDrag(gridState.layoutInfo.visibleItemsInfo.first())
        // This rectangle's center is (160, 50), which lies inside item 1.
        val centeredOn1 = Rect(Offset(110f, 0f), Size100)
        // The second rectangle matches item 1's bounds exactly.
        assertTrue(selector.shouldItemMove(centeredOn1, Rect(Offset(100f, 0f), Size100)))
        assertEquals(1, selector.lastMoveTargetIndex)
        // No visible item has these bounds.
        assertFalse(selector.shouldItemMove(centeredOn1, Rect(Offset(101f, 0f), Size100)))
        // Vetoed although the center is inside.
        assertFalse(selector.shouldItemMove(Rect(Offset(210f, 0f), Size100), Rect(Offset(200f, 0f), Size100)))
        assertEquals(listOf<Any>(1, 2), vetoed)
        // Allowed, but the center lies outside: the veto was asked first.
        assertFalse(selector.shouldItemMove(Rect(Offset(10f, 0f), Size100), Rect(Offset(100f, 0f), Size100)))
        assertEquals(listOf<Any>(1, 2, 1), vetoed)
        // The checks that failed leave the last target at index 1.
        assertEquals(1, selector.lastMoveTargetIndex)
    }

    @Test
    fun dragEndCollectorIgnoresNonNullAndReportsEachDragOnce() {
        setGrid()
        val ends = mutableListOf<Pair<Int, Int>>()
        val collector = ReorderableDragEndCollector(state) { start, end -> ends += start to end }
        // Key 3 and index 3, in row 1 and lane 0.
        val info = LazySpannedGridItemInfo(3, 3, 1, 0, 1, 1, IntOffset(0, 100), IntSize(100, 100))
        runBlocking {
            // Records index 3 as the drag's start. A non-null emit reports nothing. The first null
            // reports 3 to 3, and the second null adds nothing.
            state.beginTrackingDrag(info)
            collector.emit(info)
            assertTrue(ends.isEmpty())
            collector.emit(null)
            collector.emit(null)
        }
        assertEquals(listOf(3 to 3), ends)
    }

    private companion object {
        /**
         * The size of one 100 px cell.
         */
        val Size100 = Size(100f, 100f)
    }
}
