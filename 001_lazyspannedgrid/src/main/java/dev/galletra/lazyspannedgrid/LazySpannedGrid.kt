/*
 * Shows a scrollable lazy grid whose cells are sized from the viewport, composing only the items
 * that the measure pass asks for. The content lambda is held in updated state, and a derived state
 * rebuilds the item provider whenever that lambda, or any state the builder reads, changes. Drag
 * and fling go to the grid state through the scrollable modifier, and each measure pass hands the
 * constraints, the current provider, the remembered placement cache and the spacing and padding
 * values to measureSpannedGrid.
 */
package dev.galletra.lazyspannedgrid

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.foundation.lazy.layout.lazyLayoutItemAnimator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A lazy grid whose items span several columns and rows. [crossAxisCount] lanes share the cross
 * axis and [mainAxisLineCount] lines fill the viewport along the scrolling axis, so the cell size
 * follows the viewport. Only the items on visible lines are composed.
 */
@Composable
fun LazySpannedGrid(
    crossAxisCount: Int,
    mainAxisLineCount: Int,
    modifier: Modifier = Modifier,
    state: LazySpannedGridState = rememberLazySpannedGridState(),
    orientation: Orientation = Orientation.Vertical,
    mainAxisSpacing: Dp = 0.dp,
    crossAxisSpacing: Dp = 0.dp,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: LazySpannedGridScope.() -> Unit,
) {
    // The state wrapper keeps the newest lambda without restarting the remembered derived state,
    // which reads it on each derivation.
    val latestContent = rememberUpdatedState(content)
    val itemProviderState = remember {
        // The builder runs inside this block, because LazySpannedGridIntervalContent calls
        // content() in its init, so state read by the builder, such as a list's size, is tracked.
        // Each derivation makes a new provider, and referential equality makes every new instance
        // count as a change.
        derivedStateOf(referentialEqualityPolicy()) {
            LazySpannedGridItemProvider(LazySpannedGridIntervalContent(latestContent.value))
        }
    }
    // The cache is kept across passes, so the placement can be reused while the provider and spans
    // stay the same.
    val placementCache = remember { SpannedGridPlacementCache() }
    val graphicsContext = LocalGraphicsContext.current
    val coroutineScope = rememberCoroutineScope()
    val layoutDirection = LocalLayoutDirection.current

    // The provider lambda reads the derived state, so a content change reaches the layout on its
    // next measure.
    LazyLayout(
        itemProvider = { itemProviderState.value },
        modifier = modifier
            .clipToBounds()
            // While an item is dragged (its key is the suppressed one), the pointer moves the item,
            // not the grid.
            .scrollable(
                state = state,
                orientation = orientation,
                enabled = state.suppressPlacementAnimationKey == null,
                reverseDirection = ScrollableDefaults.reverseDirection(layoutDirection, orientation, false),
            )
            .lazyLayoutItemAnimator(state.itemAnimator),
        prefetchState = state.prefetchState,
        measurePolicy = LazyLayoutMeasurePolicy { constraints ->
            state.coroutineScope = coroutineScope
            // state.coroutineScope is a lateinit field, and it is assigned just above on every
            // pass, so it is set before measureSpannedGrid runs.
            measureSpannedGrid(
                measureScope = this,
                itemProvider = itemProviderState.value,
                state = state,
                orientation = orientation,
                crossAxisCount = crossAxisCount,
                mainAxisLineCount = mainAxisLineCount,
                mainAxisSpacing = mainAxisSpacing,
                crossAxisSpacing = crossAxisSpacing,
                contentPadding = contentPadding,
                layoutDirection = layoutDirection,
                constraints = constraints,
                placementCache = placementCache,
                graphicsContext = graphicsContext,
            )
        },
    )
}
