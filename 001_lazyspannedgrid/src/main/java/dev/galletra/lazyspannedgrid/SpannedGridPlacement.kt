package dev.galletra.lazyspannedgrid

/** How many columns and rows one item covers. */
data class SpannedGridItemSpan(val columnSpan: Int, val rowSpan: Int)

/** Where an item sits: its first line ([row]) and lane ([column]) and how many of each it covers. */
internal data class SpannedGridItemPlacement(
    val row: Int,
    val column: Int,
    val rowSpan: Int,
    val columnSpan: Int,
)

/**
 * Places the items in index order, each at the first cell in row-major order where its whole
 * block is free, so a later small item fills a hole left beside an earlier wide one. A column span
 * wider than [crossAxisCount] is cut to it. The result has at least [minLineCount] rows.
 */
internal fun computeSpannedGridPlacement(
    itemCount: Int,
    crossAxisCount: Int,
    minLineCount: Int,
    sizeProvider: (Int) -> SpannedGridItemSpan,
): SpannedGridPlacementResult {
    val occupied = ArrayList<BooleanArray>()
    val placements = ArrayList<SpannedGridItemPlacement>(itemCount)
    // Rows before this one are full, so the search for a free cell starts here.
    var firstOpenRow = 0

    fun isFree(row: Int, column: Int) = occupied.getOrNull(row)?.get(column) != true

    for (index in 0 until itemCount) {
        val span = sizeProvider(index)
        val columnSpan = span.columnSpan.coerceAtMost(crossAxisCount)
        val rowSpan = span.rowSpan
        var row = firstOpenRow
        var column = 0
        while (!(row until row + rowSpan).all { r -> (column until column + columnSpan).all { c -> isFree(r, c) } }) {
            column++
            if (column + columnSpan > crossAxisCount) {
                column = 0
                row++
            }
        }
        for (r in row until row + rowSpan) {
            while (occupied.size <= r) occupied.add(BooleanArray(crossAxisCount))
            occupied[r].fill(true, column, column + columnSpan)
        }
        while (firstOpenRow < occupied.size && occupied[firstOpenRow].all { it }) firstOpenRow++
        placements.add(SpannedGridItemPlacement(row, column, rowSpan, columnSpan))
    }

    val totalRowCount = maxOf(occupied.size, minLineCount)
    val rows = List(totalRowCount) { ArrayList<Int>() }
    placements.forEachIndexed { index, placement ->
        for (r in placement.row until placement.row + placement.rowSpan) rows[r].add(index)
    }
    return SpannedGridPlacementResult(
        placements = placements,
        totalRowCount = totalRowCount,
        rowToItemIndices = rows.map { it.toIntArray() },
    )
}
