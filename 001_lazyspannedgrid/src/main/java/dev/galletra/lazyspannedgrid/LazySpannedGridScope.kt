/*
 * Defines the builder DSL for the grid's content and the modifier that opts an item into
 * animation. Each items call appends one interval of count entries to an interval list, and the
 * builder runs once, in the init of each new LazySpannedGridIntervalContent. The item provider
 * turns a global index into an interval and a local index, then calls that interval's span, key or
 * item lambda. animateItem adds an animation element carrying its three specs.
 */
package dev.galletra.lazyspannedgrid

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.layout.LazyLayoutAnimateItemElement
import androidx.compose.foundation.lazy.layout.LazyLayoutIntervalContent
import androidx.compose.foundation.lazy.layout.MutableIntervalList
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

/** Receiver of a [LazySpannedGrid]'s content. */
interface LazySpannedGridScope {
    /**
     * Adds [count] items. [key] gives each a stable key, [span] its columns and rows.
     */
    fun items(
        count: Int,
        key: ((index: Int) -> Any)? = null,
        span: (index: Int) -> SpannedGridItemSpan = { SpannedGridItemSpan(1, 1) },
        itemContent: @Composable LazySpannedGridItemScope.(index: Int) -> Unit,
    )
}

/** Receiver of an item's content. */
interface LazySpannedGridItemScope {
    /**
     * Animates the item's appearance ([fadeInSpec]), its moves to a new cell ([placementSpec]) and
     * its disappearance ([fadeOutSpec]). A null spec turns that animation off.
     */
    fun Modifier.animateItem(
        fadeInSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
        placementSpec: FiniteAnimationSpec<IntOffset>? = spring(
            stiffness = Spring.StiffnessMediumLow,
            visibilityThreshold = IntOffset.VisibilityThreshold,
        ),
        fadeOutSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    ): Modifier =
        if (fadeInSpec == null && placementSpec == null && fadeOutSpec == null) {
            // With every spec null, the modifier comes back unchanged and no animation element is
            // added.
            this
        } else {
            // The element carries all three specs, so a single null one turns off just that
            // animation.
            this then LazyLayoutAnimateItemElement(fadeInSpec, placementSpec, fadeOutSpec)
        }
}

/**
 * This is a stateless singleton, and it is the receiver that the provider passes to every item's
 * content.
 */
internal object LazySpannedGridItemScopeImpl : LazySpannedGridItemScope

/**
 * A null key leaves the provider's key lookup to fall back to the interval content's default key
 * for that index.
 */
internal class LazySpannedGridInterval(
    override val key: ((index: Int) -> Any)?,
    val span: (index: Int) -> SpannedGridItemSpan,
    val item: @Composable LazySpannedGridItemScope.(index: Int) -> Unit,
) : LazyLayoutIntervalContent.Interval

/**
 * Each instance replays the builder once, so a new instance is needed to pick up changed content.
 */
internal class LazySpannedGridIntervalContent(
    content: LazySpannedGridScope.() -> Unit,
) : LazyLayoutIntervalContent<LazySpannedGridInterval>(), LazySpannedGridScope {
    /**
     * Intervals are found by their start index. For example, items(3) followed by items(2) gives
     * one interval for indices 0 to 2 and another for 3 to 4, so index 4 maps to local index 1 of
     * the second.
     */
    override val intervals = MutableIntervalList<LazySpannedGridInterval>()

    /**
     * This init comes after the intervals property, so it runs only once the list has been
     * initialized. Placed above it, items() would find the list still null.
     */
    init {
        content()
    }

    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        span: (index: Int) -> SpannedGridItemSpan,
        itemContent: @Composable LazySpannedGridItemScope.(index: Int) -> Unit,
    ) {
        // The interval takes the next count indices after those already added.
        intervals.addInterval(count, LazySpannedGridInterval(key, span, itemContent))
    }
}
