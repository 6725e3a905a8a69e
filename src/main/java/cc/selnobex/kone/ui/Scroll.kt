/*
 * Supplies themed vertical scrollbars and an edge-fade modifier for scrolling content. Both
 * InkScrollbar overloads wrap VerticalScrollbar with an adapter remembered from their state,
 * stretch it to full height, shift it by the gutter and style it through inkScrollbar, which reads
 * LocalInk. fadingEdges draws over already-drawn content and checks the scroll state at draw time
 * to pick which edges fade.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val ROOM = 16.dp

/** Vertical scrollbar spanning the full height, shifted horizontally by [gutter]. */
@Composable
fun InkScrollbar(state: LazyListState, modifier: Modifier = Modifier, gutter: Dp = 0.dp) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier
            .fillMaxHeight()
            .offset(x = gutter),
        style = inkScrollbar(),
    )
}

/**
 * Same as the LazyListState overload, for content scrolled through a plain ScrollState.
 */
@Composable
fun InkScrollbar(state: ScrollState, modifier: Modifier = Modifier, gutter: Dp = 0.dp) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier
            .fillMaxHeight()
            .offset(x = gutter),
        style = inkScrollbar(),
    )
}

/**
 * Fades the top and bottom edges into [paper] over at most [reach] (and never more than a
 * third of the height).
 *
 * Direction-aware: a fade is painted only at an edge the [state] can still scroll toward.
 */
fun Modifier.fadingEdges(state: ScrollableState, paper: Color, reach: Dp = 26.dp): Modifier =
    drawWithContent {
        // Content is drawn first so the gradients overlay it rather than sit beneath it.
        drawContent()
        // Fade height in pixels, capped at a third of the height so the two fades never overlap;
        // e.g. reach 26.dp at density 2 is 52px, but a 120px-tall box caps it at 40px.
        val h = reach.toPx().coerceAtMost(size.height / 3)
        // The top fade runs from opaque paper at y=0 to transparent at h, shown only while content
        // lies above.
        if (state.canScrollBackward) {
            drawRect(
                Brush.verticalGradient(listOf(paper, paper.copy(alpha = 0f)), startY = 0f, endY = h),
                size = Size(size.width, h),
            )
        }
        if (state.canScrollForward) {
            drawRect(
                Brush.verticalGradient(
                    listOf(paper.copy(alpha = 0f), paper),
                    startY = size.height - h, endY = size.height,
                ),
                topLeft = Offset(0f, size.height - h),
                size = Size(size.width, h),
            )
        }
    }

@Composable
private fun inkScrollbar(): ScrollbarStyle {
    // Dark themes get higher thumb alphas, both resting and hovered.
    val ink = LocalInk.current
    return ScrollbarStyle(
        minimalHeight = 36.dp,
        thickness = 6.dp,
        shape = RoundedCornerShape(3.dp),
        hoverDurationMillis = 220,
        unhoverColor = ink.ink.copy(alpha = if (ink.dark) 0.20f else 0.16f),
        hoverColor = ink.ink.copy(alpha = if (ink.dark) 0.45f else 0.38f),
    )
}
