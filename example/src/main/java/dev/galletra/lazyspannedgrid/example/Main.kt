/*
 * A window with two LazySpannedGrids of numbered tiles of mixed spans: drag a tile to reorder it,
 * on the left through ComposeReorderable (003_reorderable), on the right through Reorderable
 * (004_reorderablecalvin). The mouse wheel scrolls a grid; a tile dragged to its edge scrolls it too.
 */
package dev.galletra.lazyspannedgrid.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import dev.galletra.lazyspannedgrid.LazySpannedGrid
import dev.galletra.lazyspannedgrid.SpannedGridItemSpan
import dev.galletra.lazyspannedgrid.rememberLazySpannedGridState
import dev.galletra.lazyspannedgrid.reorderable.rememberReorderableLazySpannedGridState
import dev.galletra.lazyspannedgrid.reorderable_calvin.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.detectReorder
import org.burnoutcrew.reorderable.reorderable
import dev.galletra.lazyspannedgrid.reorderable_calvin.rememberReorderableLazySpannedGridState as rememberCalvinState

/**
 * number serves as both the label and the item key, so the 40 keys are unique. The span and color
 * move with the tile when it is reordered.
 */
private class Tile(val number: Int, val span: SpannedGridItemSpan, val color: Color)

private val colors = listOf(Color(0xFF1565C0), Color(0xFF2E7D32), Color(0xFFC62828), Color(0xFF6A1B9A), Color(0xFFEF6C00))

/**
 * The checks run in order, so 7 wins over 5 and 5 over 3. For example, 0 and 35 are 2 by 2, 15 is
 * 2 by 1, and 9 is 1 by 2.
 */
private fun tiles() = List(40) { number ->
    val span = when {
        number % 7 == 0 -> SpannedGridItemSpan(2, 2)
        number % 5 == 0 -> SpannedGridItemSpan(2, 1)
        number % 3 == 0 -> SpannedGridItemSpan(1, 2)
        else -> SpannedGridItemSpan(1, 1)
    }
    /**
     * Colors cycle every five numbers, so tiles 0 and 5 share the first color.
     */
    Tile(number, span, colors[number % colors.size])
}

@Composable
private fun TileBox(tile: Tile, isDragging: Boolean, modifier: Modifier = Modifier) {
    // The same shape is used for the background and the border, so the white border follows the
    // rounded corners.
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .fillMaxSize()
            .background(tile.color, shape)
            .then(if (isDragging) Modifier.border(3.dp, Color.White, shape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        BasicText("${tile.number}", style = TextStyle(color = Color.White, fontSize = 22.sp))
    }
}

@Composable
private fun ComposeReorderableGrid(tiles: SnapshotStateList<Tile>, modifier: Modifier) {
    // Only onMove is given. The grid state is read back from the reorder state rather than created
    // here.
    val state = rememberReorderableLazySpannedGridState(
        onMove = { from, to -> tiles.add(to.index, tiles.removeAt(from.index)) },
    )
    LazySpannedGrid(
        crossAxisCount = 3,
        mainAxisLineCount = 5,
        modifier = modifier.reorderable(state),
        state = state.gridState,
        mainAxisSpacing = 6.dp,
        crossAxisSpacing = 6.dp,
        contentPadding = PaddingValues(6.dp),
    ) {
        // Keying by number lets each tile keep its composition while it moves.
        items(tiles.size, key = { tiles[it].number }, span = { tiles[it].span }) { index ->
            val tile = tiles[index]
            // With orientationLocked false, tiles can be dragged in both directions.
            ReorderableItem(state, tile.number, orientationLocked = false) { isDragging ->
                TileBox(tile, isDragging, Modifier.detectReorder(state))
            }
        }
    }
}

@Composable
private fun CalvinReorderableGrid(tiles: SnapshotStateList<Tile>, modifier: Modifier) {
    val gridState = rememberLazySpannedGridState()
    // from.index and to.index match positions in tiles, because the grid has one item per list
    // entry in list order.
    val state = rememberCalvinState(gridState) { from, to -> tiles.add(to.index, tiles.removeAt(from.index)) }
    LazySpannedGrid(
        crossAxisCount = 3,
        mainAxisLineCount = 5,
        modifier = modifier,
        state = gridState,
        mainAxisSpacing = 6.dp,
        crossAxisSpacing = 6.dp,
        contentPadding = PaddingValues(6.dp),
    ) {
        items(tiles.size, key = { tiles[it].number }, span = { tiles[it].span }) { index ->
            val tile = tiles[index]
            // Dragging starts from the handle each tile puts on its own box.
            ReorderableItem(state, tile.number) { isDragging ->
                TileBox(tile, isDragging, Modifier.draggableHandle())
            }
        }
    }
}

@Composable
private fun Titled(title: String, modifier: Modifier, content: @Composable (Modifier) -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BasicText(title, style = TextStyle(color = Color.White, fontSize = 16.sp))
        // Each grid uses this fill-and-background modifier as its own base modifier.
        content(Modifier.fillMaxSize().background(Color(0xFF303134), RoundedCornerShape(8.dp)))
    }
}

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "LazySpannedGrid",
        state = rememberWindowState(width = 900.dp, height = 700.dp),
    ) {
        // Two separate lists mean reordering one grid leaves the other unchanged. remember keeps
        // both across recomposition.
        val composeTiles = remember { tiles().toMutableStateList() }
        val calvinTiles = remember { tiles().toMutableStateList() }
        Row(
            Modifier.fillMaxSize().background(Color(0xFF202124)).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Equal weights split the width evenly between the two grids.
            Titled("ComposeReorderable (003)", Modifier.weight(1f)) { ComposeReorderableGrid(composeTiles, it) }
            Titled("Reorderable (004)", Modifier.weight(1f)) { CalvinReorderableGrid(calvinTiles, it) }
        }
    }
}
