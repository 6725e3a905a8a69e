package cc.selnobex.kone.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

/** The connection state drawn as an arc. `tint` overrides the weather
 *  colour; the geometry stays the same. */
@Composable
fun ConnectionRing(
    connection: Connection,
    weather: NodeWeather,
    size: Dp,
    moving: Boolean,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    val ink = LocalInk.current
    val still = LocalStill.current
    val software = LocalSoftware.current
    val online = connection == Connection.Online

    val tone by animateColorAsState(
        tint ?: if (online) weather.ink(ink.dark) else ink.ink,
        Motion.spec(still, 220), label = "ring",
    )

    // the arc fills once per online episode; when motion is allowed a bloom
    // swells out of the ring at the same time
    val drawn = remember { Animatable(if (online) 1f else 0f) }
    val bloom = remember { Animatable(1f) }
    LaunchedEffect(online, still) {
        when {
            !online -> drawn.snapTo(0f)
            // Both the Animatable and this check survive a change of still, so toggling motion
            // while online neither replays nor restarts the fill.
            drawn.value >= 1f -> Unit                       // same episode — already round
            still -> drawn.snapTo(1f)
            else -> {
                // Bloom rests at 1, where nothing is drawn; it is reset to 0 only for an animated
                // fill, so a snapped fill shows no bloom.
                bloom.snapTo(0f)
                // Waits for both animations; a change of online or still cancels them together.
                coroutineScope {
                    launch { drawn.animateTo(1f, tween(650, easing = Motion.settle)) }
                    launch { bloom.animateTo(1f, tween(1100, delayMillis = 325, easing = Motion.settle)) }
                }
            }
        }
    }

    // Spins only while connecting and moving, and only when motion is allowed.
    val spinning = moving && !still && connection == Connection.Connecting
    val clock = rememberClock(spinning) { if (software) 8 else 40 }

    Canvas(modifier.size(size)) {
        val c = center
        // widest stroke of the tapered arc; the ring sits inside it
        val stroke = 2.6f.dp.toPx()
        // Inset by the whole stroke width, though only half of it reaches past r; a 40px canvas
        // with a 2.6px stroke gives r = 17.4.
        val r = this.size.minDimension / 2f - stroke

        when (connection) {
            Connection.Idle ->
                drawCircle(tone.copy(alpha = tone.alpha * 0.28f), r, c, style = Stroke(1.dp.toPx()))
            Connection.Connecting -> {
                drawCircle(tone.copy(alpha = tone.alpha * 0.12f), r, c, style = Stroke(1.dp.toPx()))
                // The head turns 216° per unit of clock.value, wrapped to one turn, counted from
                // the top.
                brush(c, r, -90f + (clock.value * 216.0 % 360.0).toFloat(), 230f, stroke, tone) {
                    sin(PI * it).pow(0.7).toFloat().coerceAtLeast(0.12f)
                }
            }
            Connection.Online -> {
                val b = bloom.value
                // Drawn only mid-animation: alpha follows sin(PI * b), zero at both ends, while
                // the radius grows to 1.55 r.
                if (b > 0f && b < 1f) {
                    drawCircle(
                        tone.copy(alpha = tone.alpha * 0.22f * sin(PI * b).toFloat()),
                        r * (1f + 0.55f * b), c,
                    )
                }
                // heavy at the head, thinning toward the tail
                brush(c, r, 112f, 326f * drawn.value, stroke, tone) {
                    (0.32f + 0.68f * (1f - it).pow(0.8f).toFloat()) *
                            (0.72f + 0.28f * (it / 0.05f).coerceAtMost(1f))
                }
            }
        }
    }
}

// draws an arc as short segments whose stroke width follows weight(t),
// t running from 0 at the start of the arc to 1 at its end
private fun DrawScope.brush(
    c: Offset, r: Float, start: Float, sweep: Float, stroke: Float, color: Color,
    weight: (Float) -> Float,
) {
    // Skips empty or tiny arcs, such as the fill before it starts.
    if (sweep <= 0.5f) return
    // Roughly one segment per 5°, never fewer than 6: 230° gives 46 segments, 20° gives 6.
    val n = (abs(sweep) / 5f).toInt().coerceAtLeast(6)
    val seg = sweep / n
    val tl = Offset(c.x - r, c.y - r)
    val arcSize = Size(r * 2, r * 2)
    for (i in 0 until n) {
        // Each segment takes the weight at its own midpoint.
        val t = (i + 0.5f) / n
        drawArc(
            color,
            startAngle = start + i * seg,
            sweepAngle = seg + 0.6f,          // overlap so the joins show no gaps
            useCenter = false,
            topLeft = tl,
            size = arcSize,
            style = Stroke(width = (stroke * weight(t)).coerceAtLeast(0.6f), cap = StrokeCap.Butt),
        )
    }
}

/** The "working" glyph — a tapered arc that turns. */
@Composable
fun Working(
    size: Dp = 14.dp,
    color: Color = LocalInk.current.soft,
    modifier: Modifier = Modifier,
) {
    val still = LocalStill.current
    val software = LocalSoftware.current
    val clock = rememberClock(!still) { if (software) 6 else 30 }
    Canvas(modifier.size(size)) {
        // 13% of the smaller side, never under 1.4px; a 20px canvas gets 2.6px.
        val stroke = (this.size.minDimension * 0.13f).coerceAtLeast(1.4f)
        val r = this.size.minDimension / 2f - stroke
        brush(
            center, r, -90f + (clock.value * 300.0 % 360.0).toFloat(), 250f, stroke, color,
        ) { sin(PI * it).pow(0.7).toFloat().coerceAtLeast(0.15f) }
    }
}

/** The same glyph at text size, beside a one-word explanation. */
@Composable
fun Busy(
    word: String,
    size: TextUnit = 14.sp,
    color: Color = LocalInk.current.soft,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        // The glyph's dp is the text's sp value plus one, so 14.sp gives 15.dp.
        Working((size.value + 1).dp, color)
        Label(word, size, color)
    }
}
