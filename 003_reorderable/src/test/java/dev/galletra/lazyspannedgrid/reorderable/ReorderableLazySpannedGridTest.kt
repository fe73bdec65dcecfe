/*
 * Checks a 3 by 4 LazySpannedGrid wired to ComposeReorderable through the project's reorder state:
 * moves, vetoes, drag-end reporting, the spring-back animation, edge auto-scroll and drop-target
 * debouncing. Each UI test calls setGrid first. setGrid installs the content at density 1, so dp
 * equal pixels and cells are 100 px. It also stops the clock from advancing on its own. drag then
 * sends touch events and runs frames by hand between them. onMove records each move and rotates
 * the shared items list, so the tests can read both the moves and the resulting order.
 */
package dev.galletra.lazyspannedgrid.reorderable

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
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
import dev.galletra.lazyspannedgrid.SpannedGridItemSpan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.burnoutcrew.reorderable.ItemPosition
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.detectReorder
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.reorderable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ReorderableLazySpannedGridTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Keys are the starting values 0 to 29 and stay with each item as it moves. Changing this
     * snapshot list recomposes the grid with the new order.
     */
    private val items = mutableStateListOf(*Array(30) { it })
    /**
     * Moves are kept in call order, and tests compare the whole list, so an extra or repeated move
     * makes the test fail.
     */
    private val moves = mutableListOf<Pair<ItemPosition, ItemPosition>>()
    private val dragEnds = mutableListOf<Pair<Int, Int>>()
    /**
     * Created outside composition so tests can read its layoutInfo and
     * suppressPlacementAnimationKey directly.
     */
    private val gridState = LazySpannedGridState()
    /**
     * Assigned inside setContent, so it cannot be read before setGrid has run.
     */
    private lateinit var state: ReorderableLazySpannedGridState

    /** 3 lanes of 100 and 4 rows of 100; item 0 spans two lanes. */
    private fun setGrid(longPress: Boolean = false, canDragOver: ((ItemPosition, ItemPosition) -> Boolean)? = null) {
        // The auto-scroll loop waits for every frame, so the grid is never idle: frames are run by hand.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CompositionLocalProvider(LocalDensity provides Density(1f)) {
                state = rememberReorderableLazySpannedGridState(
                    onMove = { from, to ->
                        moves += from to to
                        items.add(to.index, items.removeAt(from.index))
                    },
                    gridState = gridState,
                    canDragOver = canDragOver,
                    onDragEnd = { start, end -> dragEnds += start to end },
                )
                // 3 lanes and 4 lines in a 300 by 400 box give 100 px cells. The reorderable
                // modifier on the grid is what receives the drag gestures.
                LazySpannedGrid(3, 4, Modifier.size(300.dp, 400.dp).reorderable(state), gridState) {
                    // The span is chosen by key, not by position, so item 0 stays two lanes wide
                    // wherever it moves.
                    items(items.size, key = { items[it] }, span = { SpannedGridItemSpan(if (items[it] == 0) 2 else 1, 1) }) {
                        val key = items[it]
                        // With orientationLocked false the dragged item follows the pointer on
                        // both axes, which the horizontal drags here need.
                        ReorderableItem(state, key, orientationLocked = false) {
                            val handle = if (longPress) Modifier.detectReorderAfterLongPress(state) else Modifier.detectReorder(state)
                            Box(Modifier.fillMaxSize().testTag("item$key").then(handle))
                        }
                    }
                }
            }
        }
        // Runs the first frames so a layout exists before tests read layoutInfo or look up nodes.
        frames()
    }

    private fun frames(count: Int = 3) = repeat(count) { rule.mainClock.advanceTimeByFrame() }

    /**
     * Presses at the item's center, then applies each step as a relative move with frames after
     * it. With release false the pointer stays down so mid-drag state can be checked, and the
     * caller must send up itself.
     */
    private fun drag(key: Int, steps: List<Offset>, release: Boolean = true, longPress: Boolean = false) {
        rule.onNodeWithTag("item$key").performTouchInput { down(center) }
        // The library's long-press timeout runs on the wall clock.
        if (longPress) Thread.sleep(700)
        frames()
        for (step in steps) {
            rule.onNodeWithTag("item$key").performTouchInput { moveBy(step) }
            frames()
        }
        if (release) rule.onNodeWithTag("item$key").performTouchInput { up() }
        frames()
    }

    /**
     * Scroll distance worked out from the first visible item, assuming 100 px rows. An item in row
     * 2 at y -30 gives 2 * 100 + 30 = 230.
     */
    private fun scroll() = gridState.layoutInfo.visibleItemsInfo.first().let { it.row * 100 - it.offset.y }

    /**
     * Position in the root after graphics-layer translation, so it shows where the item is drawn,
     * not only where it is laid out.
     */
    private fun position(key: Int) = rule.onNodeWithTag("item$key").fetchSemanticsNode().positionInRoot

    @Test
    fun draggingOverAnItemMovesItAndTheDraggedItemFollowsThePointer() {
        setGrid()
        // Item 0 covers lanes 0-1 of row 0; item 1 sits in lane 2. Its right edge passes item 1's.
        drag(0, listOf(Offset(20f, 0f), Offset(60f, 0f), Offset(40f, 0f)), release = false)
        // A single move, from index 0 to index 1, with item 1 as the target.
        assertEquals(listOf(ItemPosition(0, 0) to ItemPosition(1, 1)), moves)
        assertEquals(listOf(1, 0, 2), items.take(3))
        // While the drag lasts, the dragged item's key is held here, and it is cleared after
        // release.
        assertEquals(0, gridState.suppressPlacementAnimationKey)
        // Laid out in lanes 1-2 of row 0 now, drawn where the pointer took it: 120 to the right,
        // less the touch slop.
        assertEquals(IntOffset(100, 0), gridState.layoutInfo.visibleItemsInfo.first { it.key == 0 }.offset)
        // The drawn x is the new cell's left edge, 100, plus the state's drag offset relative to
        // that cell.
        assertEquals(100f + state.draggingItemLeft, position(0).x)
        assertTrue(position(0).x in 95f..120f)

        rule.onNodeWithTag("item0").performTouchInput { up() }
        frames()
        assertNull(gridState.suppressPlacementAnimationKey)
    }

    @Test
    fun canDragOverVetoesATarget() {
        // A veto that refuses every target, so no drag can ever move an item.
        setGrid(canDragOver = { _, _ -> false })
        drag(0, listOf(Offset(20f, 0f), Offset(60f, 0f), Offset(40f, 0f)))
        assertTrue(moves.isEmpty())
        assertEquals(listOf(0, 1, 2), items.take(3))
    }

    @Test
    fun releaseReportsTheDragAndSpringsBack() {
        // Item 2 sits in lane 2 of row 0. After a long press it moves 120 px down into row 1 of
        // the same lane.
        setGrid(longPress = true)
        drag(2, listOf(Offset(0f, 60f), Offset(0f, 60f)), release = false, longPress = true)
        // From index 2 to index 5, with item 5 as the target.
        assertEquals(listOf(ItemPosition(2, 2) to ItemPosition(5, 5)), moves)

        rule.onNodeWithTag("item2").performTouchInput { up() }
        // Two frames after release, the drag end is reported as 2 to 5. The cancel animation still
        // holds item 2 below its cell.
        frames(2)
        assertEquals(listOf(2 to 5), dragEnds)
        assertEquals(2, state.dragCancelledAnimation.position?.key)
        assertTrue(state.dragCancelledAnimation.offset.y > 0f)
        // After 120 more frames the spring has settled: no item is held and the offset is zero.
        frames(120)
        assertNull(state.dragCancelledAnimation.position)
        assertEquals(Offset.Zero, state.dragCancelledAnimation.offset)
    }

    @Test
    fun draggingIntoTheEdgeMarginScrollsAtMostMaxScrollPerFrame() {
        setGrid()
        // Item 29's row is off screen; item 1 goes down into the bottom margin (56 of 400).
        drag(1, listOf(Offset(0f, 20f), Offset(0f, 280f)), release = false)
        // Samples the scroll position after each of 10 single frames.
        val offsets = List(10) {
            frames(1)
            scroll()
        }
        val steps = offsets.zipWithNext { a, b -> b - a }
        // Each per-frame step stays within 0 to 20 px, and together they scroll forward.
        assertTrue("scrolled by $steps", steps.all { it in 0..20 } && steps.sum() > 0)

        // Back up past the top edge: the grid scrolls back.
        rule.onNodeWithTag("item1").performTouchInput { moveBy(Offset(0f, -380f)) }
        val before = scroll()
        frames()
        assertTrue(scroll() < before)
    }

    @Test
    fun aDropTargetIsNotChosenAgainUntilAnotherOneIs() {
        // Built directly with a bare Job scope and no composition, so chooseDropItem can be called
        // on its own.
        val state = ReorderableLazySpannedGridState(gridState, CoroutineScope(Job()), 20f, { _, _ -> }, null, null)
        // Builds a row-0 item whose lane is x / 100 and whose lane span is width / 100. For
        // example, x 100 and width 200 give lane 1 spanning 2.
        fun item(key: Int, x: Int, width: Int) =
            LazySpannedGridItemInfo(key, key, 0, x / 100, 1, width / 100, IntOffset(x, 0), IntSize(width, 100))
        val dragged = item(0, 0, 100)
        val wide = item(1, 100, 200)
        val small = item(2, 300, 100)
        // Moving right past the wide item's right edge picks it, but only once.
        assertEquals(wide, state.chooseDropItem(dragged, listOf(wide), 210, 0))
        assertNull(state.chooseDropItem(dragged, listOf(wide), 210, 0))
        // Choosing a different target clears the debounce, so the wide item can be picked again on
        // the next line.
        assertEquals(small, state.chooseDropItem(dragged, listOf(small), 310, 0))
        assertEquals(wide, state.chooseDropItem(dragged, listOf(wide), 210, 0))
        // A new drag forgets the last target.
        state.resetDropTargetDebounce()
        assertEquals(wide, state.chooseDropItem(dragged, listOf(wide), 210, 0))
    }
}
