package dev.galletra.lazyspannedgrid

internal class SpannedGridPlacementCache {
    private var lastItemProvider: LazySpannedGridItemProvider? = null
    private var lastCrossAxisCount = -1
    private var lastMinLineCount = -1
    private var lastSignature: IntArray? = null
    private var lastResult: SpannedGridPlacementResult? = null

    /**
     * Returns the cached [SpannedGridPlacementResult] when [crossAxisCount] and [minLineCount] are unchanged
     * and either the [itemProvider] reference or the span signature of all items is unchanged.
     */
    fun get(
        itemProvider: LazySpannedGridItemProvider,
        crossAxisCount: Int,
        minLineCount: Int,
        crossAxisSpanOf: (Int) -> Int,
        mainAxisSpanOf: (Int) -> Int,
    ): SpannedGridPlacementResult {
        val itemCount = itemProvider.itemCount
        val cached = lastResult
        // A matching provider reference returns early without reading any spans, so span changes
        // behind that same reference are not seen.
        val fastPath = cached != null &&
            itemProvider === lastItemProvider &&
            crossAxisCount == lastCrossAxisCount &&
            minLineCount == lastMinLineCount
        if (fastPath) return cached
        // Packs both spans of each item into one value so span changes can be detected.
        val newSignature = IntArray(itemCount) { crossAxisSpanOf(it) * 1000 + mainAxisSpanOf(it) }
        if (cached != null &&
            crossAxisCount == lastCrossAxisCount &&
            minLineCount == lastMinLineCount &&
            newSignature.contentEquals(lastSignature)
        ) {
            // Storing the new provider lets the next call take the reference fast path.
            lastItemProvider = itemProvider
            return cached
        }
        val result = computeSpannedGridPlacement(
            itemCount = itemCount,
            crossAxisCount = crossAxisCount,
            minLineCount = minLineCount,
            sizeProvider = { SpannedGridItemSpan(crossAxisSpanOf(it), mainAxisSpanOf(it)) },
        )
        // All keys are replaced together so they always describe lastResult.
        lastItemProvider = itemProvider
        lastCrossAxisCount = crossAxisCount
        lastMinLineCount = minLineCount
        lastSignature = newSignature
        lastResult = result
        return result
    }
}
