/*
 * Wraps Skia calls in small Kotlin helpers for paints, gradient shaders, paths and canvas
 * transforms. Paint builders set antialiasing first and run the caller's block after, so the block
 * can override it; both gradient kinds share one private builder; paths are built through
 * PathBuilder and merged by union.
 */
package cc.selnobex.kone.ink

import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ClipMode
import org.jetbrains.skia.Color4f
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Gradient
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathOp
import org.jetbrains.skia.Shader

fun paint(block: Paint.() -> Unit = {}): Paint =
    Paint().apply { isAntiAlias = true }.apply(block)

fun plain(block: Paint.() -> Unit = {}): Paint =
    Paint().apply { isAntiAlias = false }.apply(block)

fun Paint.stroke(width: Float, round: Boolean = true) {
    mode = PaintMode.STROKE
    strokeWidth = width
    // Caps and joins are only changed when round is true; otherwise the paint keeps its current
    // ones.
    if (round) {
        strokeCap = PaintStrokeCap.ROUND
        strokeJoin = PaintStrokeJoin.ROUND
    }
}

// Converts a blur radius to a Gaussian sigma.
fun blur(radius: Float): MaskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, 0.57735f * radius + 0.5f, true)

/**
 * Colors outside the stop range are clamped to the end colors, and a null stops array spaces the
 * colors evenly.
 */
private fun gradient(colors: IntArray, stops: FloatArray?): Gradient =
    Gradient(
        Gradient.Colors(colors.map { Color4f(it) }.toTypedArray(), stops, FilterTileMode.CLAMP, null),
        Gradient.Interpolation()
    )

fun linear(x0: Float, y0: Float, x1: Float, y1: Float, colors: IntArray, stops: FloatArray? = null): Shader =
    Shader.makeLinearGradient(x0, y0, x1, y1, gradient(colors, stops))

fun linear(x0: Float, y0: Float, x1: Float, y1: Float, from: Int, to: Int): Shader =
    linear(x0, y0, x1, y1, intArrayOf(from, to))

fun radial(x: Float, y: Float, radius: Float, colors: IntArray, stops: FloatArray? = null): Shader =
    Shader.makeRadialGradient(x, y, radius, gradient(colors, stops))

fun radial(x: Float, y: Float, radius: Float, from: Int, to: Int): Shader =
    radial(x, y, radius, intArrayOf(from, to))

/**
 * DST_IN keeps dst's color scaled by src's alpha, so src works as the mask.
 */
fun masked(dst: Shader, src: Shader): Shader = Shader.makeBlend(BlendMode.DST_IN, dst, src)

fun path(block: PathBuilder.() -> Unit): Path {
    val b = PathBuilder()
    b.block()
    return b.detach()
}

/**
 * Folds pieces left to right; a failed combine (null) drops that piece and keeps the result so
 * far. An empty argument list makes reduce throw.
 */
fun union(vararg pieces: Path): Path =
    pieces.reduce { acc, piece -> Path.makeCombining(acc, piece, PathOp.UNION) ?: acc }

fun union(pieces: List<Path>): Path = union(*pieces.toTypedArray())

/**
 * Translating to the pivot, scaling, then translating back keeps (px, py) fixed; scaling by 2
 * about (10, 10) moves (11, 10) to (12, 10).
 */
fun Canvas.scaleAbout(sx: Float, sy: Float, px: Float, py: Float) {
    translate(px, py)
    scale(sx, sy)
    translate(-px, -py)
}

fun Canvas.clip(path: Path) {
    clipPath(path, ClipMode.INTERSECT, antiAlias = true)
}
