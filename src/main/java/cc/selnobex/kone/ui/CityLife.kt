/*
 * Draws animated life over a painted city panel: swaying grass and tree crowns, heat shimmer,
 * glass glints, shore foam, night accents, cars, walkers, drips, fountain jets and wheel lights.
 * drawLife builds one Cover (panel placement) and one Street (weather) and passes them, with the
 * clamped daylight and the time in seconds, to each layer function in turn. Several layers move
 * the panel's own image inside a clip path through paint, so the painting itself seems to move.
 * The others draw simple shapes whose alpha depends on daylight and weather, so most of them fade
 * out rather than switch off.
 */
package cc.selnobex.kone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.drawscope.translate

import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.Environment
import cc.selnobex.kone.city.Point
import cc.selnobex.kone.city.Polygon
import cc.selnobex.kone.city.SceneLife
import cc.selnobex.kone.city.unit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Boost applied to tree sway and, through its square root, to light intensity. */
private const val POWER = 1.8

/**
 * Scales the alpha fraction to 0..255 and rounds it, so a scaled value of 127.5 becomes 128.
 */
private fun rgba(r: Int, g: Int, b: Int, alpha: Double): Color =
    Color(r, g, b, (255 * unit(alpha)).roundToInt())

/**
 * Accepts only six hex digits with an optional leading '#'; null, "abc" or any other length
 * returns the fallback.
 */
private fun hexColor(text: String?, fallback: Color): Color {
    val hex = text?.removePrefix("#")?.takeIf { it.length == 6 } ?: return fallback
    // A six-character string that isn't valid hex, such as "zzzzzz", also falls back.
    val value = hex.toLongOrNull(16) ?: return fallback
    // OR-ing in a full alpha byte makes every parsed color opaque.
    return Color(0xFF000000 or value)
}

/** Draws the reviewed life layers of a scene in a fixed order: surfaces first,
 *  then the moving things above them. */
fun DrawScope.drawLife(
    scene: CityScene,
    painting: PanelPainting,
    daylight: Double,
    environment: Environment,
    seconds: Double,
    x: Int,
    w: Int,
    h: Int,
) {
    // Unreviewed scene life draws nothing at all.
    val life = SceneLife.of(scene)
    if (!life.reviewed) return
    val cover = Cover(x, w, h, scene)
    val street = Street(environment.weather, environment)
    // Every layer gets this clamped daylight, where 0 is night and 1 is full day.
    val day = unit(daylight)

    // Each call paints over the ones before it, so this order sets the stacking: surfaces first,
    // then glass and water, then the moving figures, with the wheel lights on top.
    drawGround(life, painting, day, street, seconds, cover)
    drawTrees(life, painting, day, street, seconds, cover)
    drawGlass(life, day, street, seconds, cover)
    drawShore(life, day, street, seconds, cover)
    drawAccents(life, day, seconds, cover)
    drawTraffic(life, day, street, seconds, cover)
    drawWalkers(life, day, street, seconds, cover)
    drawDrips(life, day, street, seconds, cover)
    drawJets(life, day, street, seconds, cover)
    drawWheels(life, day, seconds, cover)
}

/**
 * Redraws the whole panel image at the panel's x plus dx, and at dy vertically; callers clip
 * first, so only the clipped region appears shifted.
 */
private fun DrawScope.paint(painting: PanelPainting, cover: Cover, dx: Double, dy: Double) {
    drawImage(painting.image, Offset((cover.x + dx).toFloat(), dy.toFloat()))
}

private fun DrawScope.drawGround(
    life: SceneLife,
    painting: PanelPainting,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    val css = cover.css
    life.grounds.forEachIndexed { i, g ->
        if (g.kind == "grass") {
            // Sway the grass by shifting the painting inside its clip.
            clipped(path(g.polygon, cover), emptyList()) {
                // A missing period defaults to 7 seconds and is clamped to 3..30, so a period of 1
                // becomes 3.
                val period = (g.period ?: 7.0).coerceIn(3.0, 30.0)
                // The stored phase is a fraction of a turn; without one, the grass index is used
                // so neighbouring patches sway out of step.
                val phase1 = time * 2 * PI / period + (g.phase ?: i.toDouble()) * 2 * PI
                // The shift is about ±0.0018 of the panel width, so with w = 1000, wind 1 and gain
                // 1 the grass moves up to ±1.8 px.
                paint(
                    painting, cover,
                    sin(phase1) * cover.w * 0.0018 * street.wind * g.gain,
                    0.0,
                )
            }
            // Grass only sways, so it never also gets the wind streaks below.
            return@forEachIndexed
        }
        // Streaks appear only in dry, clear weather with wind of at least 0.85; any rain, snow,
        // fog or wet ground hides them.
        if (street.rain > 0.04 || street.snow > 0.02 || street.fog > 0.45 || street.wetness > 0.4 || street.wind < 0.85) return@forEachIndexed
        val p = g.polygon
        val phase1 = street.windPhase / (g.period ?: 11.0).coerceIn(4.0, 40.0) + (g.phase ?: 0.0)
        // Warm streaks by day and greyer ones after dusk, with alpha rising with gust and the
        // ground's gain.
        val color = if (day > 0.3) rgba(196, 163, 115, (0.07 + 0.05 * street.gust) * g.gain) else rgba(157, 155, 142, (0.07 + 0.05 * street.gust) * g.gain)
        clipped(path(p, cover), emptyList()) {
            // Adding k times 0.618 spreads the 32 streaks unevenly along the polygon so they never
            // line up.
            repeat(32) { k ->
                val f = ((phase1 + k * 0.618) % 1 + 1) % 1
                // Each streak keeps a fixed row between 3% and 97% of the polygon's height, set by
                // k alone.
                val y = p.top + (p.bottom - p.top) * (0.5 + 0.47 * sin(k * 2.37))
                // The sign of the horizontal flow decides which way streaks travel: left to right
                // when it is zero or positive, right to left otherwise.
                val x = p.left + (p.right - p.left) * (if (g.flow.first >= 0) f else 1 - f)
                val from = Offset(cover.px(x), cover.py(y))
                // Each streak is a short dash along the flow, 0.014 of the width per unit of
                // horizontal flow.
                drawLine(
                    color,
                    from,
                    Offset(from.x + (g.flow.first * cover.w * 0.014).toFloat(), from.y + (g.flow.second * cover.height * 0.003).toFloat()),
                    strokeWidth = (0.55 * css).toFloat(),
                )
            }
        }
    }
    // Heat shimmer last, and only in real heat.
    if (day < 0.7 || street.rain > 0.02 || street.snow > 0.02 || street.fog > 0.35 || street.cloudCover > 0.45) return
    // Unknown temperature means no shimmer.
    val temperature = street.temperature ?: return
    life.heats.forEachIndexed { i, heat ->
        if (temperature < heat.minTemperature) return@forEachIndexed
        // The heat area is cut into nine horizontal strips, each shifted on its own phase (k times
        // 0.8 plus the heat index), so the bands wobble out of step like rising air.
        clipped(path(heat.polygon, cover), emptyList()) {
            val step = (heat.polygon.bottom - heat.polygon.top) / 9
            repeat(9) { k ->
                val strip = Path().apply { addRect(Rect(cover.px(0.0), cover.py(heat.polygon.top + k * step), cover.px(1.0), cover.py(heat.polygon.top + (k + 1) * step))) }
                clipped(strip, emptyList()) {
                    paint(
                        painting, cover,
                        sin(2 * PI * time / heat.period + k * 0.8 + i) * cover.w * 0.0018 * heat.gain,
                        0.0,
                    )
                }
            }
        }
    }
}

private fun DrawScope.drawTrees(
    life: SceneLife,
    painting: PanelPainting,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    life.trees.forEachIndexed { i, t ->
        val cx = cover.px(t.center.x)
        val cy = cover.py(t.center.y)
        val rx = t.rx * cover.w
        val ry = t.ry * cover.height
        // Gust scales the motion from 0.612 in calm air (0.34 × 1.8) to 1.8 in a full gust.
        val gust = (0.34 + street.gust * 0.66) * POWER
        val phase1 = t.phase?.let { it * 2.0 * PI } ?: (i * 1.73)
        // A given period is clamped to 2..30 seconds; without one, palms sway at 1.4 rad/s and
        // other trees at 1.08.
        val rate = t.period?.let { 2.0 * PI / it.coerceIn(2.0, 30.0) } ?: if (t.kind == "palm") 1.4 else 1.08
        // A slow envelope modulates the sway, with a faster flutter on top.
        val sway = sin(time * rate + phase1) * (0.5 + 0.5 * sin(time * 0.17 + phase1)) + sin(time * 2.6 + phase1) * 0.17
        // Sideways shift is capped at the smaller of 17% of the crown radius and 0.45% of the
        // panel width, then scaled by wind direction and the tree's gain.
        val dx = min(rx * 0.17, cover.w * 0.0045) * sway * gust * street.windX * t.gain
        // The vertical bob ignores wind direction and stays tiny, at most 0.05% of the panel
        // height.
        val dy = sin(time * 1.1 + i) * min(ry * 0.075, cover.height * 0.0005) * gust
        // Only the crown moves: the painting is shifted inside an oval clip.
        val crown = Path().apply { addOval(Rect((cx - rx).toFloat(), (cy - ry).toFloat(), (cx + rx).toFloat(), (cy + ry).toFloat())) }
        clipped(crown, emptyList()) { paint(painting, cover, dx, dy) }
        // Palm fronds are drawn only in daylight.
        if (day <= 0.15 || t.kind != "palm") return@forEachIndexed
        val leaf = rgba(66, 96, 80, 0.18 * day)
        // Line width is the larger of 0.45 css and 0.11% of the panel width.
        val width = (max(0.45, cover.w / cover.css * 0.0011) * cover.css).toFloat()
        // Five fronds are spaced 72 degrees apart, turned back by 0.7 rad.
        repeat(5) { k ->
            val a = (k / 5.0) * 2.0 * PI - 0.7
            val frond = Path().apply {
                // The frond root moves 40% as far as the crown while its control point and tip
                // move the full dx, so fronds bend with the wind and droop a little more as the
                // sway grows.
                moveTo((cx + dx * 0.4).toFloat(), cy)
                quadraticTo(
                    (cx + cos(a) * rx * 0.55 + dx).toFloat(), (cy + sin(a) * ry * 0.3).toFloat(),
                    (cx + cos(a) * rx * 0.9 + dx).toFloat(), (cy + sin(a) * ry * 0.7 + abs(sway) * ry * 0.1).toFloat(),
                )
            }
            drawPath(frond, leaf, style = Stroke(width))
        }
    }
}

private fun DrawScope.drawGlass(
    life: SceneLife,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    // Glints need daylight of at least 0.15 and some direct visibility of the sun.
    if (day < 0.15 || street.directVisibility <= 0.0) return
    // One glint sweeps across each facade per period.
    life.facades.forEachIndexed { i, facade ->
        val p = facade.polygon
        // The period defaults to 31 s plus 7 s per facade and is clamped to 12..180; progress is
        // the glint's place across the facade, from left edge to right.
        val progress = (time / (facade.period ?: (31.0 + i * 7)).coerceIn(12.0, 180.0) + (facade.phase ?: (i * 0.31))) % 1
        // The fourth power of the sine keeps the glint faint near the edges: at progress 0.25
        // brightness is 0.25, and at 0.5 it is 1.
        val bright = sin(progress * PI).pow(4.0)
        val x = cover.px(p.left + (p.right - p.left) * progress)
        // The gradient reaches 60% of the facade width on each side of the glint centre before it
        // fades to clear.
        val span = (((p.right - p.left) * cover.w * 0.6)).toFloat()
        // sqrt(POWER) lifts light intensity by about 1.34.
        val alpha = day * street.directVisibility * bright * 0.28 * facade.gain * sqrt(POWER)
        clipped(path(p, cover), emptyList()) {
            drawRect(
                Brush.horizontalGradient(0f to rgba(255, 250, 222, 0.0), 0.5f to rgba(255, 250, 222, alpha), 1f to rgba(255, 250, 222, 0.0), startX = x - span, endX = x + span),
                Offset(cover.px(p.left), cover.py(p.top)),
                Size(cover.px(p.right) - cover.px(p.left), cover.py(p.bottom) - cover.py(p.top)),
            )
        }
    }
}

private fun DrawScope.drawShore(
    life: SceneLife,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    val css = cover.css
    life.shores.forEachIndexed { index, shore ->
        clipped(path(shore.water, cover), emptyList()) {
            // Several foam fronts share one cycle, offset by band.
            val bands = 5
            // Five foam fronts share one cycle, each 0.2 of a cycle behind the last.
            repeat(bands) { band ->
                val phase = ((time / (shore.period ?: (8 + index * 1.3)).coerceIn(4.0, 30.0)) + band.toDouble() / bands + shore.phase) % 1
                // approach rises from 0 to 1 and back over one cycle, so each front washes in and
                // out once.
                val approach = (1 - cos(phase * 2 * PI)) / 2
                // Alpha is zero at both ends of the cycle, so a front fades in as it nears and out
                // as it recedes; night still keeps 30% of the daylight strength.
                val alpha = sin(phase * PI).pow(2.0) * (0.18 + street.gust * 0.12) * max(0.3, day) * shore.gain
                val foam = Path().apply {
                    shore.points.forEachIndexed { i, point ->
                        val offset = shore.reach * (1 - approach)
                        val px = cover.px(point.x + shore.flow.first * offset)
                        val py = cover.py(point.y + shore.flow.second * offset)
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                }
                // Stroke width is the larger of 0.55 css and 0.065% of the height, widened by up
                // to 60% in a full gust.
                drawPath(foam, rgba(246, 251, 247, alpha), style = Stroke((max(0.55, cover.height / css * 0.00065) * (1 + street.gust * 0.6) * css).toFloat()))
            }
            // Sun glints on the shallows in direct daylight.
            val shallow = shore.shallow ?: return@clipped
            if (day <= 0.25 || street.directVisibility <= 0.001) return@clipped
            clipped(path(shallow, cover), emptyList()) {
                repeat(22) { k ->
                    val f = ((k * 0.61803398875 + 0.07 * sin(time * 0.09 + k)) % 1 + 1) % 1
                    val x = cover.px(shallow.left + (shallow.right - shallow.left) * f)
                    val y = cover.py(shallow.top + (shallow.bottom - shallow.top) * (0.5 + 0.43 * sin(k * 2.8 + time * 0.17)))
                    val a = 0.16 * day * street.directVisibility * (0.5 + 0.5 * sin(time * 1.2 + k))
                    val rx = (cover.w * (0.006 + 0.004 * sin(time * 0.5 + k))).toFloat()
                    val ry = (cover.height * 0.0008).toFloat()
                    // An open 270 degree arc gives each glint a broken sparkle rather than a full
                    // ring.
                    drawArc(rgba(244, 255, 235, a), 0f, 270f, false, Offset(x - rx, y - ry), Size(rx * 2, ry * 2), style = Stroke((0.7 * css).toFloat()))
                }
            }
        }
    }
}

private fun DrawScope.drawAccents(
    life: SceneLife,
    day: Double,
    time: Double,
    cover: Cover,
) {
    val night = 1 - day
    // Accents glow only at night; daylight above 0.95 skips them.
    if (night < 0.05) return
    life.accents.forEachIndexed { i, a ->
        val p = a.polygon
        // The pulse swings between 0.3 and 1.0; the period defaults to 37 s plus 5 s per accent
        // and is clamped to 18..180.
        val pulse = 0.65 + 0.35 * sin(2 * PI * (time / (a.period ?: (37.0 + i * 5)).coerceIn(18.0, 180.0) + (a.phase ?: (i * 0.29))))
        val alpha = night * (0.036 + 0.085 * pulse) * a.power * sqrt(POWER)
        val (r, g, b) = a.color
        val from = Offset(cover.px(p.left), cover.py(p.top))
        val to = Offset(cover.px(p.right), cover.py(p.bottom))
        clipped(path(p, cover), emptyList()) {
            // The glow runs diagonally across the polygon's bounding box, peaking at 55% and
            // dimmer at the two ends.
            drawRect(
                Brush.linearGradient(0f to rgba(r, g, b, alpha * 0.3), 0.55f to rgba(r, g, b, alpha), 1f to rgba(r, g, b, alpha * 0.4), start = from, end = to),
                from,
                Size(to.x - from.x, to.y - from.y),
            )
        }
    }
}

private fun DrawScope.drawTraffic(
    life: SceneLife,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    if (life.traffic.isEmpty()) return
    val css = cover.css
    // Cars are clipped to the road surfaces.
    val roadPath = Path().apply { life.roads.forEach { addPath(path(it, cover), Offset.Zero) } }
    clipped(roadPath, emptyList()) {
        life.traffic.forEach { route ->
            val p = life.position(route, time) ?: return@forEach
            // Direction is scaled by width and height, so heading follows the route in pixels even
            // when the panel is not square.
            val angle = atan2(p.dy * cover.height, p.dx * cover.w).toFloat()
            val length = (route.size * cover.w).toFloat()
            val fade = p.fade.toFloat()
            translate(cover.px(p.x), cover.py(p.y)) {
                // Cars are drawn in a local frame whose +x points forward: the body is centred on
                // the position, 0.34 of its length wide.
                rotateRad(angle, Offset.Zero) {
                    // By day the route's own color is used, with a fallback for a missing or
                    // malformed hex value; at night every body is the same dark grey.
                    val body = if (day > 0.5) hexColor(route.color, Color(0xFF657984)) else Color(0xFF334651)
                    drawRect(body.copy(alpha = fade), Offset(-length * 0.5f, -length * 0.17f), Size(length, length * 0.34f))
                    // Between daylight 0.5 and 0.6 cars keep their own colors and also show lamps.
                    if (day < 0.6) {
                        val lamp = Color(255, 237, 191).copy(alpha = 0.95f * fade)
                        // Two headlamps sit at the front, with minimum sizes in css units so small
                        // cars still show them.
                        drawRect(lamp, Offset(length * 0.35f, -length * 0.23f), Size(max(0.7 * css, length * 0.17).toFloat(), max(0.5 * css, length * 0.15).toFloat()))
                        drawRect(lamp, Offset(length * 0.35f, length * 0.08f), Size(max(0.7 * css, length * 0.17).toFloat(), max(0.5 * css, length * 0.15).toFloat()))
                        // The red tail light sits just behind the rear of the body.
                        drawRect(Color(222, 103, 79).copy(alpha = 0.8f * fade), Offset(-length * 0.55f, -length * 0.17f), Size(max(0.6 * css, length * 0.13).toFloat(), length * 0.34f))
                    }
                    // On wet roads a warm reflection trails below the car; it grows with wetness,
                    // is stronger at night, and its alpha is clamped to 0..1.
                    if (street.wetness > 0.08) drawRect(Color(0xFFE5C88E).copy(alpha = (fade * street.wetness * (1 - day * 0.7) * 0.36).toFloat().coerceIn(0f, 1f)), Offset(-length * 0.5f, length * 0.5f), Size(length * 2.8f, max(0.6 * css, length * 0.22).toFloat()))
                }
            }
        }
    }
}

private fun DrawScope.drawWalkers(
    life: SceneLife,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    if (life.walkers.isEmpty()) return
    val css = cover.css
    // Walkers are clipped to the plazas.
    val plazaPath = Path().apply { life.plazas.forEach { addPath(path(it, cover), Offset.Zero) } }
    clipped(plazaPath, emptyList()) {
        life.walkers.forEachIndexed { i, route ->
            val p = life.position(route, time) ?: return@forEachIndexed
            val x = cover.px(p.x)
            val y = cover.py(p.y)
            // Figure height is the route's height as a fraction of the panel height, and the feet
            // sit at the route position.
            val size = (route.height * cover.height).toFloat()
            // Legs swing by up to 13% of the height at about 5 rad/s, offset by walker index.
            val stride = (sin(time * 5 + i) * size * 0.13).toFloat()
            val color = hexColor(route.color, Color(0xFF687B7E)).copy(alpha = (p.fade * if (day > 0.2) 0.67 else 0.48).toFloat())
            val width = max(0.5 * css, size * 0.18).toFloat()
            // The head is centred 83% of the height above the feet; the torso runs from 65% down
            // to the hip at 25%.
            drawCircle(color, size * 0.14f, Offset(x, y - size * 0.83f))
            drawLine(color, Offset(x, y - size * 0.65f), Offset(x, y - size * 0.25f), strokeWidth = width, cap = StrokeCap.Round)
            drawLine(color, Offset(x, y - size * 0.25f), Offset(x + stride, y), strokeWidth = width, cap = StrokeCap.Round)
            drawLine(color, Offset(x, y - size * 0.25f), Offset(x - stride, y), strokeWidth = width, cap = StrokeCap.Round)
            // Umbrellas appear only once rain exceeds 0.16.
            if (street.rain <= 0.16) return@forEachIndexed
            // Odd and even walkers alternate between two umbrella colors.
            val umbrella = (if (i % 2 == 1) Color(0xFF8A9690) else Color(0xFF798E9B)).copy(alpha = (p.fade * 0.7).toFloat())
            val r = size * 0.56f
            // The arc from 180 to 360 degrees is the upper half of a disc, centred 73% of the
            // height above the feet, with a radius of 56% of the height.
            drawArc(umbrella, 180f, 180f, true, Offset(x - r, y - size * 0.73f - r), Size(r * 2, r * 2))
        }
    }
}

/** Drops falling from eaves while it rains or the ground is wet; none below freezing. */
private fun DrawScope.drawDrips(
    life: SceneLife,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    // Wet ground alone can make drips: with no rain and wetness 0.2 the amount is 0.07, above the
    // 0.035 threshold.
    val amount = max(street.rain, street.wetness * 0.35)
    // An unknown temperature counts as above freezing, so drips still fall.
    if (amount < 0.035 || ((street.temperature ?: Double.MAX_VALUE) <= 0.0)) return
    val css = cover.css
    val color = if (day > 0.5) rgba(125, 153, 166, amount * 0.38) else rgba(183, 195, 191, amount * 0.38)
    // Five drips per eave sit at 10%, 30%, 50%, 70% and 90% along it.
    life.eaves.forEachIndexed { index, e ->
        repeat(5) { k ->
            val f = (k + 0.5) / 5
            val x = cover.px(e.a.x + (e.b.x - e.a.x) * f)
            val y = cover.py(e.a.y + (e.b.y - e.a.y) * f)
            val speed = 0.7 + amount * 0.8
            val phase = (time * speed + k * 0.37 + index * 0.19) % 1
            // Each drop is visible only in the first part of its cycle: with amount 0.2 that is
            // 0.36 of the cycle, and the rest is a pause.
            if (phase > 0.25 + amount * 0.55) return@repeat
            // Raising the phase to the power 1.7 makes the drop speed up as it falls, up to e.fall
            // of the panel height.
            val drop = phase.pow(1.7) * cover.height * e.fall
            // Wind slants each streak by 15% of its fall.
            drawLine(color, Offset((x + street.windX * drop * 0.15).toFloat(), (y + drop).toFloat()), Offset((x + street.windX * (drop + css) * 0.15).toFloat(), (y + drop + 1.2 * css).toFloat()), strokeWidth = (0.6 * css).toFloat())
        }
    }
}

private fun DrawScope.drawJets(
    life: SceneLife,
    day: Double,
    street: Street,
    time: Double,
    cover: Cover,
) {
    val temperature = street.temperature
    // Only a known temperature below zero stops the jets.
    if (temperature != null && temperature < 0.0) return
    val css = cover.css
    life.jets.forEachIndexed { index, j ->
        val height = j.base.y - j.top.y
        val drift = street.windX * street.wind * j.spread * 0.22
        // Without its own clip, the spray is confined to a trapezoid around the jet.
        val clip = j.clip ?: Polygon(listOf(Point(j.base.x - j.spread * 1.5, j.base.y), Point(j.top.x - j.spread * 1.5, j.top.y), Point(j.top.x + j.spread * 1.5, j.top.y), Point(j.base.x + j.spread * 1.5, j.base.y)))
        val color = if (day > 0.3) rgba(232, 248, 249, (0.16 + 0.16 * (1 - day)) * j.power) else rgba(189, 224, 241, (0.16 + 0.16 * (1 - day)) * j.power)
        clipped(path(clip, cover), emptyList()) {
            // Twelve droplets share one cycle, spaced 1/12 apart and offset per jet.
            repeat(12) { k ->
                val phase = (time / j.period + k / 12.0 + index * 0.17) % 1
                // Each droplet follows a parabola: up is 0 at phase 0 and 1 and reaches the full
                // height at phase 0.5.
                val up = height * (1 - (2 * phase - 1).pow(2.0))
                // Droplets lean toward the top point as they rise, fan across ±0.4 of the spread
                // by index, and drift with the wind more and more as the phase grows.
                val x = j.base.x + (j.top.x - j.base.x) * up / height + (k / 11.0 - 0.5) * j.spread * 0.8 + drift * phase * phase
                val y = j.base.y - up
                val from = Offset(cover.px(x), cover.py(y))
                drawLine(color, from, Offset(from.x + (cover.w * 0.0003).toFloat(), from.y + (cover.height * 0.0025).toFloat()), strokeWidth = (0.6 * css).toFloat())
            }
        }
    }
}

private fun DrawScope.drawWheels(
    life: SceneLife,
    day: Double,
    time: Double,
    cover: Cover,
) {
    val css = cover.css
    life.wheels.forEach { wheel ->
        val color = wheel.color ?: Triple(238, 211, 170)
        // Wheel lights are faint by day and much stronger after daylight drops to 0.3 or below.
        val alpha = if (day > 0.3) 0.25 else 0.68
        val (r, g, b) = color
        val c = rgba(r, g, b, alpha)
        // Each light is at least 0.6 css wide and 0.8 css tall, growing with the panel size.
        val rx = (max(0.6, cover.w / css * 0.0016) * css).toFloat()
        val ry = (max(0.8, cover.height / css * 0.001) * css).toFloat()
        // Twelve lights sit 30 degrees apart on the wheel's ellipse, and the whole ring turns once
        // per period.
        repeat(12) { k ->
            val a = 2.0 * PI * (time / wheel.period + wheel.phase + k / 12.0)
            val x = cover.px(wheel.center.x + cos(a) * wheel.rx)
            val y = cover.py(wheel.center.y + sin(a) * wheel.ry)
            drawOval(c, Offset(x - rx, y - ry), Size(rx * 2, ry * 2))
        }
    }
}
