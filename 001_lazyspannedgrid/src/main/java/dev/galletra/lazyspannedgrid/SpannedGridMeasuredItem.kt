package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.lazy.layout.LazyLayoutItemAnimator
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasuredItem
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasuredItemProvider
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset

/** Measures the items of one measure pass with the cell constraints that it is given. */
internal class SpannedGridMeasuredItemProvider(
    private val itemProvider: LazySpannedGridItemProvider,
    private val measureScope: LazyLayoutMeasureScope,
    private val itemAnimator: LazyLayoutItemAnimator<SpannedGridMeasuredItem>,
    private val horizontalLineSpacing: Int = 0,
    private val verticalLineSpacing: Int = 0,
    private val isVertical: Boolean = true,
) : LazyLayoutMeasuredItemProvider<SpannedGridMeasuredItem>() {
    override fun getAndMeasure(index: Int, lane: Int, span: Int, constraints: Constraints) =
        SpannedGridMeasuredItem(
            index = index,
            key = itemProvider.getKey(index),
            placeables = with(measureScope) { getPlaceables(index, constraints) },
            constraints = constraints,
            lane = lane,
            span = span,
            horizontalAxisSpacing = horizontalLineSpacing,
            verticalAxisSpacing = verticalLineSpacing,
            isVertical = isVertical,
            itemAnimator = itemAnimator,
        )
}

/** One measured item, placed at an offset relative to the layout direction. */
internal class SpannedGridMeasuredItem(
    override val index: Int,
    override val key: Any,
    override val placeables: List<Placeable>,
    override val constraints: Constraints,
    override val lane: Int,
    override val span: Int,
    override val horizontalAxisSpacing: Int,
    override val verticalAxisSpacing: Int,
    private val isVertical: Boolean,
    private val itemAnimator: LazyLayoutItemAnimator<SpannedGridMeasuredItem>,
) : LazyLayoutMeasuredItem {
    override val horizontalAxisSize: Int get() = constraints.maxWidth
    override val verticalAxisSize: Int get() = constraints.maxHeight

    /** When true the item goes straight to its place, with no placement animation. */
    var skipPlacementAnimation = false

    private var offset = IntOffset.Zero

    // The item animator marks an item that moves out of view, then positions it by main- and
    // cross-axis offsets rather than by x and y.
    private var positionedAlongAxes = false

    override fun getOffset(placeableIndex: Int): IntOffset = offset

    override fun position(x: Int, y: Int, layoutWidth: Int, layoutHeight: Int) {
        offset = if (positionedAlongAxes && isVertical) IntOffset(y, x) else IntOffset(x, y)
    }

    override fun makeNonScrollable() {
        positionedAlongAxes = true
    }

    /**
     * Places the item's placeables, moved by their running placement animation. [withAnimation]
     * animates even an item whose placement animation is skipped.
     */
    fun place(scope: Placeable.PlacementScope, withAnimation: Boolean) = with(scope) {
        placeables.forEachIndexed { placeableIndex, placeable ->
            val animation = itemAnimator.getAnimation(key, placeableIndex)
            if (animation == null) {
                placeable.placeRelativeWithLayer(offset)
            } else {
                val animate = withAnimation || !skipPlacementAnimation
                if (!animate) animation.cancelPlacementAnimation()
                val animatedOffset = if (animate) offset + animation.placementDelta else offset
                animation.placementOffset = animatedOffset
                val layer = animation.layer
                if (layer != null) {
                    placeable.placeRelativeWithLayer(animatedOffset, layer)
                } else {
                    placeable.placeRelativeWithLayer(animatedOffset)
                }
            }
        }
    }
}
