/*
 * Unit-tests the row-major placement search on 3 lanes, and checks when SpannedGridPlacementCache
 * reuses a result. The first test covers hole filling, the cutting of a too-wide span and the
 * padding of the row count with empty rows. The second shows the cache returning the same result
 * for the same provider, or for a new provider with equal spans, and a new result after a span or
 * the lane count changes.
 */
package dev.galletra.lazyspannedgrid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class SpannedGridPlacementTest {
    /**
     * Every placement here is computed for 3 lanes.
     */
    private fun place(vararg spans: SpannedGridItemSpan, minLineCount: Int = 0) =
        computeSpannedGridPlacement(spans.size, 3, minLineCount) { spans[it] }

    @Test
    fun placementFillsHolesCutsWideSpansAndKeepsMinimumRows() {
        val result = place(
            SpannedGridItemSpan(2, 2),
            SpannedGridItemSpan(5, 1),
            SpannedGridItemSpan(1, 1),
            SpannedGridItemSpan(1, 1),
            minLineCount = 6,
        )
        assertEquals(SpannedGridItemPlacement(0, 0, 2, 2), result.placements[0])
        // Five lanes are cut to three, which fit only below item 0.
        assertEquals(SpannedGridItemPlacement(2, 0, 1, 3), result.placements[1])
        // The later small items fill the lane beside item 0, row by row.
        assertEquals(SpannedGridItemPlacement(0, 2, 1, 1), result.placements[2])
        assertEquals(SpannedGridItemPlacement(1, 2, 1, 1), result.placements[3])
        // The items need only 3 rows, so minLineCount pads the count to 6.
        assertEquals(6, result.totalRowCount)
        // Row 3 is one of the padding rows and is empty.
        assertEquals(listOf(listOf(0, 2), listOf(0, 3), listOf(1), listOf()), result.rowToItemIndices.take(4).map { it.toList() })
    }

    @Test
    fun cacheKeepsResultForSameProviderOrSpansAndRecomputesOnChange() {
        val spans = mutableListOf(SpannedGridItemSpan(1, 1), SpannedGridItemSpan(2, 1))
        // Each call builds a new provider that reads the current spans list, so a changed span
        // shows up in the next provider.
        fun provider() = LazySpannedGridItemProvider(
            LazySpannedGridIntervalContent { items(spans.size, span = { spans[it] }) {} },
        )
        val cache = SpannedGridPlacementCache()
        // This wraps the cache's get with 4 lines and span lookups through the provider.
        fun SpannedGridPlacementCache.get(provider: LazySpannedGridItemProvider, lanes: Int = 3) =
            get(provider, lanes, 4, { provider.spanOf(it).columnSpan }, { provider.spanOf(it).rowSpan })

        val first = provider()
        val result = cache.get(first)
        assertSame(result, cache.get(first))
        // A distinct provider with equal spans still gets the same cached object.
        assertSame(result, cache.get(provider()))

        spans[0] = SpannedGridItemSpan(1, 2)
        val changed = cache.get(provider())
        assertNotSame(result, changed)
        assertEquals(2, changed.placements[0].rowSpan)
        // With 2 lanes, item 0 takes lane 0 on rows 0 and 1. The 2-wide item 1 fits on neither of
        // those rows, so it goes to row 2.
        assertEquals(2, cache.get(provider(), lanes = 2).placements[1].row)
    }
}
