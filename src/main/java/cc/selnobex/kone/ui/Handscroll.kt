package cc.selnobex.kone.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import cc.selnobex.kone.ink.InkGallery
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Whether rendering is software-only; the pan clock then ticks less often. */
val LocalSoftware: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Length of one pan leg, one way across the strip. */
private const val PAN_MILLIS = 150_000L

/**
 * A slowly panning strip of painted panels for the current ink. Shown at
 * once when the gallery already has the scroll, otherwise loaded and
 * faded in.
 */
@Composable
fun Handscroll(
    modifier: Modifier = Modifier,
    moving: Boolean = true,
) {
    val dark = LocalInk.current.dark
    val source = remember(dark) {
        mutableStateOf(InkGallery.readyScroll(dark)?.map { it.toComposeImageBitmap() })
    }
    // Starts fully shown when the scroll was already ready, so there is no fade.
    val reveal = remember(dark) { Animatable(if (source.value == null) 0f else 1f) }
    LaunchedEffect(dark) {
        if (source.value == null) {
            source.value = InkGallery.scroll(dark).map { it.toComposeImageBitmap() }
            reveal.animateTo(1f, tween(900))
        }
    }
    val software = LocalSoftware.current
    // Ticks per second: fewer when rendering in software.
    val progress = rememberClock(moving) { if (software) 4 else 20 }

    val panels = source.value ?: return
    // Panels scaled to the current cell size, cached per index.
    val sized = remember(panels) { arrayOfNulls<ImageBitmap>(panels.size) }

    Canvas(modifier.fillMaxSize()) {
        drawStrip(panels.size, panAt(progress.value), reveal.value) { i, x, w, h ->
            val hit = sized[i]
            // Rescales only when the cell size changes.
            val panel = if (hit != null && hit.width == w && hit.height == h) {
                hit
            } else scaled(panels[i], w, h).also { sized[i] = it }
            drawImage(panel, Offset(x.toFloat(), 0f))
        }
    }
}

/** Redraws [painting] at w×h with high-quality filtering. */
fun scaled(painting: ImageBitmap, w: Int, h: Int): ImageBitmap {
    val bitmap = ImageBitmap(w, h)
    val canvas = androidx.compose.ui.graphics.Canvas(bitmap)
    val paint = Paint().apply { filterQuality = FilterQuality.High }
    canvas.drawImageRect(
        painting,
        IntOffset.Zero, IntSize(painting.width, painting.height),
        IntOffset.Zero, IntSize(w, h), paint,
    )
    return bitmap
}

/**
 * A seconds-float that advances `perSecond()` times per second while
 * [moving]. It accumulates frame time instead of reading a wall-clock
 * epoch, so changing the rate later never jumps the value backward.
 */
@Composable
internal fun rememberClock(moving: Boolean, perSecond: () -> Int): State<Double> {
    val clock = remember { mutableDoubleStateOf(0.0) }
    // The loop reads the latest rate without restarting when perSecond changes.
    val today by rememberUpdatedState(perSecond)
    if (moving) {
        LaunchedEffect(Unit) {
            // The first frame sets the baseline, and phase resumes from the stored value, so
            // stopping and restarting continues where it left off.
            var last = withFrameNanos { it }
            var phase = clock.doubleValue
            while (true) {
                // The rate is floored at 1 to avoid dividing by zero; at 20 per second, tick is
                // 0.05 s and the delay is 50 ms.
                val tick = 1.0 / today().coerceAtLeast(1)
                delay((tick * 1000).toLong())
                withFrameNanos { now ->
                    phase += ((now - last) / 1e9).coerceIn(0.0, tick + 0.1)
                    last = now
                    clock.doubleValue = phase
                }
            }
        }
    }
    return clock
}

private val CssEaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/** Pan position for a time in seconds: a triangle wave of two
 *  [PAN_MILLIS] legs, eased in and out. */
fun panAt(seconds: Double): Float {
    // Milliseconds wrap every two legs (300 s). At 200 s, phase is 200000 and leg is 100000, so
    // the eased input is 1/3 on the return leg.
    val phase = (seconds * 1000).toLong() % (2 * PAN_MILLIS)
    val leg = if (phase < PAN_MILLIS) phase else 2 * PAN_MILLIS - phase
    return CssEaseInOut.transform(leg / PAN_MILLIS.toFloat())
}

/** Draws [count] panels, each ¾ as wide as the height, side by side with
 *  overlapping edges, panned by [pan] (0..1) across the width and faded by
 *  [alpha]. Overlaps are feathered; with [closedEnds], a strip at least as
 *  wide as the view keeps solid outer ends. */
internal fun DrawScope.drawStrip(
    count: Int,
    pan: Float,
    alpha: Float,
    closedEnds: Boolean = false,
    panel: DrawScope.(index: Int, x: Int, w: Int, h: Int) -> Unit,
) {
    val h = size.height.roundToInt()
    val w = (h * 0.75f).roundToInt()
    // For h = 400: w = 300, overlap = 79, step = 221, and five panels span 1184.
    val overlap = (w * 0.2617801f).roundToInt()
    val step = w - overlap
    val strip = count * w - (count - 1) * overlap
    // At pan 0 the strip's left edge is at 0. At pan 1 its right edge meets the view's right edge.
    val left = (pan * (size.width - strip)).roundToInt()
    val rampIn = smoothStep(true)
    val rampOut = smoothStep(false)

    // Without closedEnds, both outer ends are always feathered. With it, they are feathered only
    // when the strip is narrower than the view.
    val closed = if (closedEnds) strip < size.width else true
    val canvas = drawContext.canvas

    // One layer for the whole strip, so overlapping feathered draws fade together and do not stack
    // alpha.
    if (alpha < 1f) canvas.saveLayer(Rect(0f, 0f, size.width, size.height), Paint().apply { this.alpha = alpha })

    for (i in 0 until count) {
        val x = left + i * step
        if (x + w < 0 || x > size.width) continue
        val feather = i > 0 || closed
        val fadeOut = i == count - 1 && closed
        // The overlap bands are left out here and drawn masked by feathered below.
        val clipLeft = x + (if (feather) overlap else 0)
        val clipRight = x + w - (if (fadeOut) overlap else 0)
        canvas.save()
        canvas.clipRect(clipLeft.toFloat(), 0f, clipRight.toFloat(), h.toFloat())
        panel(i, x, w, h)
        canvas.restore()
        // The rising ramp blends this panel over the unclipped end of the previous one.
        if (feather) feathered(x, overlap, h, rampIn) { panel(i, x, w, h) }
        if (fadeOut) feathered(x + w - overlap, overlap, h, rampOut) { panel(i, x, w, h) }
    }

    if (alpha < 1f) canvas.restore()
}

/** Redraws a panel inside the w-wide band at x in an offscreen layer and
 *  masks it with [ramp] (DstIn), so it fades across the band. */
private inline fun DrawScope.feathered(
    x: Int, w: Int, h: Int, ramp: Array<Pair<Float, Color>>,
    crossinline painter: DrawScope.() -> Unit,
) {
    val canvas = drawContext.canvas
    val edge = Rect(x.toFloat(), 0f, (x + w).toFloat(), h.toFloat())
    // An offscreen layer is needed so DstIn masks only this panel, not what is already drawn
    // beneath it.
    canvas.saveLayer(edge, Paint())
    canvas.clipRect(edge)
    painter()
    drawRect(
        Brush.horizontalGradient(*ramp, startX = edge.left, endX = edge.right),
        edge.topLeft, edge.size, blendMode = BlendMode.DstIn,
    )
    canvas.restore()
}

/** Five gradient stops from transparent to opaque black (reversed when not
 *  [rising]), eased at both ends. */
private fun smoothStep(rising: Boolean): Array<Pair<Float, Color>> {
    // These are smoothstep values 3t² − 2t³. For example, at 0.25 the value is 0.156.
    val stops = arrayOf(
        0.00f to 0.000f, 0.25f to 0.156f, 0.50f to 0.500f,
        0.75f to 0.844f, 1.00f to 1.000f,
    )
    return stops.map { (t, v) -> t to Color.Black.copy(alpha = if (rising) v else 1f - v) }.toTypedArray()
}
