package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutKeyIndexMap
import androidx.compose.runtime.Composable

/** The items of one composition of a [LazySpannedGrid]'s content, with their keys and spans. */
internal class LazySpannedGridItemProvider(
    private val intervalContent: LazySpannedGridIntervalContent,
) : LazyLayoutItemProvider {
    override val itemCount: Int get() = intervalContent.itemCount

    val keyIndexMap: LazyLayoutKeyIndexMap = LazyLayoutKeyIndexMap(0 until itemCount, intervalContent)

    fun spanOf(index: Int): SpannedGridItemSpan =
        intervalContent.withInterval(index) { localIndex, content -> content.span(localIndex) }

    override fun getKey(index: Int): Any = keyIndexMap.getKey(index) ?: intervalContent.getKey(index)

    /** Returns -1 for a key that no item has. */
    override fun getIndex(key: Any): Int = keyIndexMap.getIndex(key)

    @Composable
    override fun Item(index: Int, key: Any) {
        intervalContent.withInterval(index) { localIndex, content ->
            content.item(LazySpannedGridItemScopeImpl, localIndex)
        }
    }
}
