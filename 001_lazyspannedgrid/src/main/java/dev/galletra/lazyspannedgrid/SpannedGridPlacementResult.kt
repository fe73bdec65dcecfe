/*
 * Holds one computed grid layout, which the placement cache reuses until counts or item spans
 * change.
 */
package dev.galletra.lazyspannedgrid

/**
 * Each row index maps to an array of the item indices in that row.
 */
internal data class SpannedGridPlacementResult(
    val placements: List<SpannedGridItemPlacement>,
    val totalRowCount: Int,
    val rowToItemIndices: List<IntArray>,
)
