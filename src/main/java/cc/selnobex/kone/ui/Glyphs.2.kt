/*
 * Draws icon artwork on a Compose Canvas by scaling viewBox coordinates to the canvas width. Glyph
 * strokes parsed path data, Mark fills the logomark paths with the even-odd rule, and MoreDots
 * draws three circles without any path data.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Composables that draw [Glyphs] path data. Each one scales its paths from
 * the source viewBox (24 by default, 108 for the logomark) to the requested
 * size.
 */

@Composable
fun Glyph(
    data: List<String>,
    color: Color,
    size: Dp,
    strokeWidth: Float,
    modifier: Modifier = Modifier,
    box: Float = 24f,
) {
    // Parsing is cached and repeats only when data changes, not on every recomposition.
    val paths = remember(data) { Glyphs.parse(data) }
    Canvas(modifier.size(size)) {
        val scale = this.size.width / box
        // The stroke width is applied inside this scale, so it is in viewBox units. For example,
        // strokeWidth 2 on a 48px canvas with a 24 box draws 4px lines.
        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
            paths.forEach { path ->
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    }
}

@Composable
fun Mark(
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // There is no key, so the mark is parsed once for each place this composable is used.
    val paths = remember { Glyphs.parse(Glyphs.mark, PathFillType.EvenOdd) }
    Canvas(modifier.size(size)) {
        val vb = 108f
        val scale = this.size.width / vb
        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
            // This shift is applied after the scale, so it moves the mark up 4 viewBox units, not
            // 4 pixels.
            translate(left = 0f, top = -4f) {
                paths.forEach { path ->
                    drawPath(path = path, color = color)
                }
            }
        }
    }
}

/** "More" icon — three filled dots stacked vertically. */
@Composable
fun MoreDots(color: Color, size: Dp = 20.dp) {
    Canvas(Modifier.size(size)) {
        // The dots use a 24-unit grid. On a 40px canvas, unit is about 1.67, the radius is about
        // 2.83px, and the centres fall near y 9.2, 20 and 30.8.
        val r = 1.7f * (this.size.width / 24f)
        val cx = 12f * (this.size.width / 24f)
        val unit = this.size.width / 24f
        for (y in listOf(5.5f, 12f, 18.5f)) {
            drawCircle(color, radius = r, center = Offset(cx, y * unit))
        }
    }
}
