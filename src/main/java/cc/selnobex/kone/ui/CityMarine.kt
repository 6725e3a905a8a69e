/*
 * Draws the sea layer over a city scene: wave marks clipped to the water polygons, boats with
 * their wakes, and birds clipped to a flight rectangle. drawMarine builds a SceneMarine, a Cover
 * and a Sea once per call and hands them, with daylight and moonlight, to each drawer in turn.
 * Scene coordinates become canvas pixels through Cover.px and Cover.py, and sizes scale by css.
 * pose() is shared by the hull, wake and bow wave, so all three agree for a given time. All motion
 * runs off `seconds`, most of it sped up by PACE.
 */
package cc.selnobex.kone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.drawscope.withTransform
import cc.selnobex.kone.city.BoatRoute
import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.Environment
import cc.selnobex.kone.city.Point
import cc.selnobex.kone.city.Polygon
import cc.selnobex.kone.city.SceneMarine
import cc.selnobex.kone.city.SkyState
import cc.selnobex.kone.city.smooth
import cc.selnobex.kone.city.unit
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// The sea, boats and birds drawn over the city scene.

private const val POWER = 2.6
/**
 * Speeds up the clock for wave travel, boat roll and bob, the gondola and rowing strokes, and bird
 * travel.
 */
private const val PACE = 2.35

/**
 * The alpha goes through unit, is scaled by 255 and rounded, so a unit result of 0.5 gives 127.5,
 * which rounds to 128.
 */
private fun rgba(r: Int, g: Int, b: Int, alpha: Double): Color =
    Color(r, g, b, (unit(alpha) * 255).roundToInt())

/**
 * Each channel is rounded and then clamped to 0..255, so day-scaled sums such as 157 + 86 = 243
 * pass unchanged and anything above 255 stops at 255.
 */
private fun rgb(r: Double, g: Double, b: Double): Color =
    Color(r.roundToInt().coerceIn(0, 255), g.roundToInt().coerceIn(0, 255), b.roundToInt().coerceIn(0, 255))

/** The cover's width in CSS pixels. */
private val Cover.cssWidth: Double
    get() = w / css

/**
 * Draws in a fixed order (waves, then boats, then birds), so later layers paint over earlier ones.
 * Daylight and moonlight go through unit before use.
 */
fun DrawScope.drawMarine(
    scene: CityScene, sky: SkyState, environment: Environment,
    seconds: Double, x: Int, w: Int, h: Int,
) {
    val marine = SceneMarine.of(scene)
    val c = Cover(x, w, h, scene)
    val sea = Sea(environment)
    val day = unit(sky.daylight)
    // With no style, waves and boats are skipped, but birds are still drawn.
    if (marine.style != null) {
        drawWaves(marine, sea, day, unit(sky.moonLit), c)
        drawBoats(marine, sea, day, unit(sky.moonLit), seconds, c)
    }
    drawBirds(marine, sea, day, seconds, c)
}

/** Clip to the water surface (minus the exclusions) then draw into the layer. */
private fun DrawScope.inWater(marine: SceneMarine, c: Cover, block: DrawScope.() -> Unit) {
    // All water polygons are merged into one path. Each polygon's ring direction is normalized
    // first, and the exclusion paths are passed to clipped as holes.
    val outer = Path()
    for (polygon in marine.water) {
        val pts = polygon.points
        // Bring every ring to the same winding so the nonzero fill leaves no holes.
        var area = 0.0
        for (k in pts.indices) {
            // The modulo joins the last point back to the first, which closes the ring.
            val q = pts[(k + 1) % pts.size]
            val p = pts[k]
            // The shoelace sum gives twice the signed area. The square (0,0),(1,0),(1,1),(0,1)
            // sums to 0+1+1+0 = 2, which is positive, so it is kept as is.
            area += p.x * q.y - q.x * p.y
        }
        outer.addPath(path(Polygon(if (area < 0) pts.reversed() else pts), c))
    }
    val holes = marine.exclusions.map { path(it, c) }
    clipped(outer, holes, block)
}

/**
 * Draws every wave mark as a crest stroke. It adds a shaded face when the sea is not fine or the
 * mark is on layer 0, a ripple when the mark is not on layer 2, and foam plus droplets on high
 * crests. All of this is clipped to the water.
 */
private fun DrawScope.drawWaves(
    marine: SceneMarine, sea: Sea, day: Double, glow: Double, c: Cover,
) {
    val style = marine.style ?: return
    // A scale above 0.7 enables foam droplets, and a scale below 0.3 marks fine water with
    // fainter, sparser shading.
    val detail = style.scale > 0.7
    val fine = style.scale < 0.3
    // At full day the whiteness is 1. At night it falls to 0.2 + 0.23·glow, so with full moonlight
    // (glow 1, day 0) it is 0.43.
    val whiteness = (0.2 + glow * 0.23) * (1.0 - day) + day
    val clock = sea.advection * PACE
    val lift = 0.78 + sea.wind * 0.22 + sea.gust * 0.12
    val sheen = (0.55 + (1.0 - sea.cloudCover) * 0.45) * (0.8 + sea.shimmer * 0.2)
    val css = c.css
    // POWER is 2.6, so this is 1.9.
    val power = min(POWER, 1.9)

    inWater(marine, c) {
        // Wave mark lists are matched to water polygons by index, so marine.water needs an entry
        // at every index of marine.waves.
        for ((i, marks) in marine.waves.withIndex()) {
            val water = marine.water[i]
            val bay = water.right - water.left
            for (f in marks) {
                val phase = clock * f.speed * style.tempo + f.phase
                // The double modulo wraps into [0,1) even for negative values. For example, -0.3 %
                // 1 = -0.3, adding 1 gives 0.7, and 0.7 % 1 = 0.7.
                val travel = ((f.drift + clock * style.drift * marine.windX) % 1 + 1) % 1
                val x = water.left + travel * bay
                val groupPhase = clock * style.tempo * 0.18 + x * 15 + f.y * 29 + i * 0.73 +
                    marine.seed.toDouble() * 0.001
                // sin² of the group phase gives an envelope from 0.28 to 1.0, which sea.waveGroup
                // scales by a factor from 0.76 to 1.0, so waves come in groups.
                val amplitude = (0.28 + 0.72 * sin(groupPhase * 0.5).pow(2)) * (0.76 + sea.waveGroup * 0.24)
                val swing = (sin(phase + x * 11) + 1) * 0.5
                // This is 0 at the top of the bay and 1 at the bottom. The divisor is floored at
                // 0.02 so a flat bay does not divide by zero.
                val near = unit((f.y - water.top) / max(0.02, water.bottom - water.top))
                val px = c.px(x)
                // The vertical bob and the wind tilt are in CSS pixels and are converted to canvas
                // pixels by css.
                val py = c.py(f.y) + ((sin(phase * 0.72 + x * 8) * (0.25 + style.scale * 1.3) * power * amplitude +
                    sin(phase * 0.31) * marine.windY * 1.6) * css).toFloat()
                // Marks nearer the bottom of the bay (near 1) are 1.25/0.65, or about 1.9 times,
                // longer than marks at the top.
                val length = (f.length * c.w * (0.65 + near * 0.6) * style.stretch * (0.85 + amplitude * 0.28)).toFloat()
                val calm = if (fine) 0.09 else if (detail) 0.17 else 0.125
                // Capped at 0.5. With detail, whiteness 1, weight 1, lift 1 and amplitude 1, it is
                // 0.17 × 2.6 = 0.442.
                val alpha = min(0.5, calm * 2.6 * whiteness * f.weight * lift * amplitude)

                // How far the crest bends above and below its line.
                val cr = ((0.15 + style.scale * 1.7) * power * sin(phase + x * 19) * f.bend * amplitude * css).toFloat()
                val arc = Path().apply {
                    moveTo(px - length * 0.5f, py)
                    cubicTo(
                        px - length * 0.18f, py + cr,
                        px + length * 0.15f, py - cr * 0.55f,
                        px + length * 0.5f, py + cr * 0.18f,
                    )
                }
                // The gradient is clear at both ends and brightest just left of centre, where
                // sheen scales it. The stroke width is cssWidth/490 clamped to 0.6..1.4, so a
                // cssWidth of 980 gives 1.4, which crests then multiply by 1.15.
                drawPath(
                    arc,
                    Brush.horizontalGradient(
                        0f to rgba(239, 242, 232, 0.0),
                        0.25f to rgba(239, 242, 232, alpha * 0.35),
                        0.48f to rgba(241, 243, 235, alpha * sheen),
                        0.75f to rgba(239, 242, 232, alpha * 0.45),
                        1f to rgba(239, 242, 232, 0.0),
                        startX = px - length * 0.5f, endX = px + length * 0.5f,
                    ),
                    style = Stroke(
                        (max(0.6, min(1.4, c.cssWidth / 490.0)) * (if (f.crest) 1.15 else 0.75) * css).toFloat(),
                        cap = StrokeCap.Round,
                    ),
                )

                // The shaded face only carries the broken surfaces; calm water needs none.
                if (!fine || f.layer == 0) {
                    val shade = Path().apply {
                        moveTo(px - length * 0.4f, py + (1.2 * css).toFloat())
                        quadraticTo(px, py + cr * 0.45f + (1.4 * css).toFloat(), px + length * 0.36f, py + (1.1 * css).toFloat())
                    }
                    drawPath(
                        shade, rgba(45, 76, 85, alpha * (if (fine) 0.18 else 0.28)),
                        style = Stroke((max(0.4, min(1.0, c.cssWidth / 610.0)) * css).toFloat(), cap = StrokeCap.Round),
                    )
                }

                // Layer 2 marks get no ripple. glint shifts each mark's ripple phase by up to a
                // full turn.
                if (f.layer != 2) {
                    val ripplePhase = phase * 2.6 + f.glint * 2 * PI
                    val pulse = sin(ripplePhase + sea.shimmer * 2.1).pow(2)
                    val offset = (sin(phase * 0.61 + f.packet) * length * 0.19).toFloat()
                    // The ripple spans 18% of the mark's length, plus 21% per unit of
                    // style.ripple.
                    val reach = length * (0.18f + style.ripple.toFloat() * 0.21f)
                    val ry = py + (cos(ripplePhase * 0.53) * (1 + near * 1.3) * css).toFloat()
                    val ripple = Path().apply {
                        moveTo(px + offset - reach * 0.5f, ry)
                        quadraticTo(
                            px + offset,
                            ry + (sin(ripplePhase) * 0.65 * css).toFloat(),
                            px + offset + reach * 0.5f,
                            ry,
                        )
                    }
                    drawPath(
                        ripple,
                        rgba(239, 245, 235, alpha * style.ripple * (0.25 + pulse * 0.75) * sheen),
                        style = Stroke((max(0.4, min(0.85, c.cssWidth / 780.0)) * css).toFloat(), cap = StrokeCap.Round),
                    )
                }

                // Foam shows only on crests while swing is above 0.72. Its strength is smooth over
                // 0.72..0.94 of swing, times the amplitude.
                if (f.crest && swing > 0.72) {
                    val arc2 = smooth(0.72, 0.94, swing) * amplitude
                    val foam = Path().apply {
                        moveTo(px - length * 0.2f, py + cr * 0.18f)
                        cubicTo(
                            px - length * 0.05f, py + cr * 0.45f - (0.5 * css).toFloat(),
                            px + length * 0.1f, py - cr * 0.22f,
                            px + length * 0.24f, py + cr * 0.15f,
                        )
                    }
                    drawPath(
                        foam, rgba(249, 249, 239, min(0.42, arc2 * 0.27 * 2.6 * whiteness * lift)),
                        style = Stroke((max(0.7, min(1.35, c.cssWidth / 520.0)) * css).toFloat(), cap = StrokeCap.Round),
                    )
                    // Two small droplets sit below the crest, 0.14 of the length apart, and only
                    // in detailed water with strong foam.
                    if (detail && arc2 > 0.65) {
                        for (j in 0 until 2) {
                            val rx = max(0.45 * css, length * 0.015).toFloat()
                            val ry = (0.4 * css).toFloat()
                            val cx = px + length * (j * 0.14f - 0.07f)
                            val cy = py + ((1.2 + j * 0.35) * css).toFloat()
                            drawOval(
                                rgba(245, 248, 235, arc2 * 0.16 * whiteness),
                                topLeft = Offset(cx - rx, cy - ry),
                                size = Size(rx * 2, ry * 2),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Where a boat sits at [progress] along its route, rolling and bobbing on the water. */
private fun pose(marine: SceneMarine, route: BoatRoute, progress: Double, t: Double, c: Cover): Pose {
    // The position comes from route.at. The roll is a sine of time and route phase. The bob scales
    // with the boat's length in CSS pixels, capped at 1.4, and then by css. The yaw, a fraction of
    // the roll, turns the heading vector.
    val p = route.at(progress)
    val length = route.width * c.cssWidth
    // POWER is 2.6, so this is 1.8.
    val power = min(POWER, 1.8)
    // Without a style, the heel is 0.2 × 0.75 + 0.25 = 0.4. A scale of 1 gives the full 1.0.
    val heel = (marine.style?.scale ?: 0.2) * 0.75 + 0.25
    // Bay scenes roll faster, at 1.2 against 0.83.
    val freq = if (marine.type == "bay") 1.2 else 0.83
    val roll = sin(t * freq * PACE + route.phase * 2 * PI) * 0.042 * power * heel
    val bob = sin(t * 1.13 * PACE + route.phase * 4) * min(1.4, length * 0.04) * power * heel * c.css
    val yaw = roll * (if (route.kind == "sailboat") 0.8 else 0.4)
    // This is a standard 2D rotation of the unit heading (ux, uy) by yaw, so the result stays unit
    // length.
    val fx = p.ux * cos(yaw) - p.uy * sin(yaw)
    val fy = p.uy * cos(yaw) + p.ux * sin(yaw)
    return Pose(c.px(p.x), (c.py(p.y) + bob).toFloat(), fx.toFloat(), fy.toFloat(), roll)
}

/**
 * Returns the fractional part in [0,1), also for negatives. For example, -1.25 % 1 = -0.25, adding
 * 1 gives 0.75, and 0.75 % 1 = 0.75.
 */
private fun frac(value: Double): Double = (value % 1 + 1) % 1

private fun DrawScope.drawBoats(
    marine: SceneMarine, sea: Sea, day: Double, glow: Double, t: Double, c: Cover,
) {
    for (route in marine.routes) {
        // route.travel counts laps. Its fractional part is the progress along the current lap.
        val progress = frac(route.travel(t))
        // Fades in over the first 7.5% of a lap and out over the last 7.5%, so boats do not pop in
        // or out at route ends.
        val edge = smooth(0.0, 0.075, progress) * (1.0 - smooth(0.925, 1.0, progress))
        val pleasure = route.kind in setOf("rowboat", "gondola", "sailboat", "yacht")
        // Pleasure craft follow sea.activity fully. Other boats keep at least half opacity.
        val trade = if (pleasure) sea.activity else max(0.5, sea.activity)
        // Night routes ignore daylight. Other routes fade out as the day darkens.
        val opacity = edge * (if (route.night) 1.0 else smooth(0.12, 0.4, day)) * trade
        // Nearly invisible boats are skipped along with their wakes.
        if (opacity < 0.002) continue
        drawWake(marine, route, progress, opacity, day, t, c)
        drawVessel(marine, route, progress, opacity, day, glow, t, c)
    }
}

/**
 * Samples past poses to trace the two wake edges, then draws them fading with age. Motor boats
 * also get churned patches and transom wavelets, and every boat gets a bow wave. All of it is
 * clipped to the water.
 */
private fun DrawScope.drawWake(
    marine: SceneMarine, route: BoatRoute, progress: Double, show: Double,
    day: Double, t: Double, c: Cover,
) {
    // One point on an edge of the wake, with its relative age along the trail.
    class Mark(val x: Float, val y: Float, val age: Float)

    val css = c.css
    // Wake length, in the same time units as t, that wakePast looks back: 8 for motor boats, 3.2
    // for gondolas and rowboats, 5 otherwise.
    val trail: Double = when {
        route.motor -> 8.0
        route.kind == "gondola" || route.kind == "rowboat" -> 3.2
        else -> 5.0
    }
    // The whole-lap count. wakePast rejects samples from earlier laps, so the wake does not
    // stretch back across the jump from the end of a route to its start.
    val lap = floor(route.travel(t))
    val speed = route.speed(t)
    val length = (route.width * c.w).toFloat()
    // How far behind the pose point the wake starts, measured along the heading.
    val drop = length * if (route.motor) 0.15f else 0.085f

    val boat = pose(marine, route, progress, t, c)

    // The two edges of the wake, traced back along the boat's path.
    val left = ArrayList<Mark>(); val right = ArrayList<Mark>()
    // j runs 0..23, giving 24 samples. With a motor trail of 8, the samples are 8/23 ≈ 0.35 apart
    // in time.
    val steps = 23
    for (j in 0..steps) {
        val age = j.toDouble() / steps * trail
        // The trail stops at the first sample that falls before time zero or on an earlier lap.
        val p = wakePast(t, route, lap, marine, c, age) ?: break
        // The width is drop plus a growth proportional to age, plus a small sine wobble in CSS
        // pixels.
        val width = (if (route.kind == "yacht") 0.105 else if (route.motor) 0.073 else 0.038).let { d ->
            drop + (age * length * d).toFloat()
        } + (sin(t * 1.8 - age * 2.7 + route.phase * 2 * PI) * 0.8220000000000001 * css).toFloat()
        // s = -1 builds the left edge and s = +1 the right. (-uy, ux) is the heading's
        // perpendicular.
        for ((side, s) in listOf(0 to -1f, 1 to 1f)) {
            val o = if (side == 0) left else right
            o.add(Mark(
                (p.x - p.ux * drop - p.uy * width * s), (p.y - p.uy * drop + p.ux * width * s),
                j.toFloat() / steps,
            ))
        }
    }

    inWater(marine, c) {
        val boostZ = if (route.kind == "yacht") 0.53 else if (route.motor) 0.39 else 0.23
        val strength = boostZ * (0.75 + speed * 0.25)
        val widthCss = (max(0.65, min(1.4, c.cssWidth / 550.0)) * (if (route.motor) 1.2 else 0.8) * css).toFloat()
        for (side in listOf(left, right)) {
            for (k in 1 until side.size) {
                val a = side[k - 1]; val b = side[k]
                // Newer segments are stronger. A segment ending at age 0.5 has a life of 0.5^1.6 ≈
                // 0.33, and one at age 1 has 0.
                val life = (1.0 - b.age).pow(1.6)
                val alpha = show * strength * (0.3 + day * 0.7) * life
                drawLine(
                    rgba(241, 244, 234, alpha),
                    Offset(a.x, a.y), Offset(b.x, b.y),
                    strokeWidth = widthCss, cap = StrokeCap.Round,
                )
            }
        }

        // Fifteen foam patches, spread over the first 80% of the trail, widen and fade with j.
        if (route.motor) {
            // The pale water churned between the quarters.
            for (j in 1 until 16) {
                // A rejected sample is skipped here rather than ending the loop.
                val p = wakePast(t, route, lap, marine, c, j / 16.0 * trail * 0.8) ?: continue
                val fade = 1 - j / 16.0
                val across = (sin(t * 3.1 - j * 1.7) * drop * (0.35 + j * 0.025)).toFloat()
                val rx = max(0.4 * css, drop * (0.5 + j * 0.03)).toFloat()
                val ry = max(0.35 * css, drop * 0.25).toFloat()
                val cx = p.x - p.uy * across
                val cy = p.y + p.ux * across
                // Turns each patch to the wake's heading at that past pose.
                rotateRad(atan2(p.uy, p.ux), pivot = Offset(cx, cy)) {
                    val patch = rgba(246, 247, 236, show * 0.25 * fade * (0.35 + day * 0.65))
                    drawOval(
                        patch,
                        topLeft = Offset(cx - rx, cy - ry),
                        size = Size(rx * 2, ry * 2),
                    )
                }
            }
            // Expanding transom wavelets.
            for (j in 1 until 6) {
                // The ages run from 0.31 to 0.83 of the trail, for j = 1..5.
                val age = trail * (0.18 + j * 0.13)
                val p = wakePast(t, route, lap, marine, c, age) ?: continue
                // The fade falls off with the square of the remaining trail fraction.
                val fade = (1 - age / trail).pow(2)
                val radius = drop * (1.5f + (age * 0.15).toFloat())
                val ripple = Path().apply {
                    moveTo(p.x - p.uy * radius - p.ux * length * 0.09f, p.y + p.ux * radius - p.uy * length * 0.09f)
                    quadraticTo(
                        p.x - p.ux * length * 0.13f, p.y - p.uy * length * 0.13f,
                        p.x + p.uy * radius - p.ux * length * 0.09f, p.y - p.ux * radius - p.uy * length * 0.09f,
                    )
                }
                drawPath(
                    ripple, rgba(229, 240, 230, show * 0.16 * fade * (0.35 + day * 0.65)),
                    style = Stroke((0.55 * css).toFloat(), cap = StrokeCap.Round),
                )
            }
        }

        // Bow wave.
        val bowX = boat.x + boat.ux * length * 0.48f
        val bowY = boat.y + boat.uy * length * 0.48f
        // The bow wave curves forward from 0.48 of the length ahead of the pose point, with 1.6 ×
        // drop on each side.
        val bow = Path().apply {
            moveTo(bowX - boat.uy * drop * 1.6f, bowY + boat.ux * drop * 1.6f)
            quadraticTo(bowX + boat.ux * length * 0.12f, bowY + boat.uy * length * 0.12f, bowX + boat.uy * drop * 1.6f, bowY - boat.ux * drop * 1.6f)
        }
        drawPath(
            bow, rgba(245, 247, 238, show * (if (route.motor) 0.4 else 0.2) * (0.4 + day * 0.6)),
            style = Stroke((max(0.5, min(1.1, c.cssWidth / 600.0)) * css).toFloat(), cap = StrokeCap.Round),
        )
    }
}

/** Where the boat stood [age] seconds ago, on the same lap only. */
private fun wakePast(
    t: Double, route: BoatRoute, lap: Double, marine: SceneMarine, c: Cover, age: Double,
): Pose? {
    // Samples before time zero do not exist.
    if (age > t) return null
    val travel = route.travel(t - age)
    // A sample on a different lap is dropped (see lap in drawWake).
    if (floor(travel) != lap) return null
    return pose(marine, route, frac(travel), t - age, c)
}

/**
 * Draws the hull, shared by every kind, then kind-specific parts placed with `at`, which maps
 * along-heading, across-beam and height offsets to canvas points. All hull and part colours go
 * through fade, so they follow the boat's opacity.
 */
private fun DrawScope.drawVessel(
    marine: SceneMarine, route: BoatRoute, progress: Double, show: Double,
    day: Double, glow: Double, t: Double, c: Cover,
) {
    val css = c.css
    val p = pose(marine, route, progress, t, c)
    val roll = p.roll
    val length = (route.width * c.w).toFloat()
    // Beam as a fraction of length: 0.165 for ferries, yachts and canal boats, 0.085 for gondolas,
    // and 0.115 otherwise.
    val beam = length * when (route.kind) {
        "ferry" -> 0.165f; "yacht" -> 0.165f; "gondola" -> 0.085f;
        "canalboat" -> 0.165f; else -> 0.115f
    }
    val tone = 0.21 + glow * 0.12
    val litCeil = tone * (1 - day) + day
    // Vessels stay at least 72% as visible as their show value, at any light.
    val hullShow = show * (0.72 + litCeil * 0.28)
    // Grey level for plain hulls, from 68 at night to 108 at full day.
    val ink = 68 + day * 40

    // A point on the vessel: along its heading, across its beam, lifted above the water.
    fun at(along: Float, across: Float, lift: Float = 0f) = Offset(
        p.x + p.ux * along - p.uy * across, p.y + p.uy * along + p.ux * across - lift,
    )

    // Closes a polygon from three to six corners, skipping null ones.
    fun shape(a: Offset, b: Offset, c: Offset, d: Offset? = null, e: Offset? = null, f: Offset? = null) =
        Path().apply {
            moveTo(a.x, a.y)
            for (o in listOfNotNull(b, c, d, e, f)) lineTo(o.x, o.y)
            close()
        }

    // Scales a colour's own alpha by how much of the vessel shows.
    fun fade(color: Color, alpha: Double = 1.0) =
        color.copy(alpha = (color.alpha * unit(alpha) * hullShow).toFloat().coerceIn(0f, 1f))

    // Round caps and joins keep thin outlines smooth at the corners.
    fun stroke(width: Double) = Stroke(width.toFloat(), cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Six corners, with a pointed bow at +0.5 length and a blunter stern at -0.5.
    val hull = shape(
        at(length * 0.5f, 0f), at(length * 0.18f, beam), at(-length * 0.43f, beam * 0.8f),
        at(-length * 0.5f, 0f), at(-length * 0.41f, -beam * 0.8f), at(length * 0.2f, -beam),
    )
    val hullColor = when (route.kind) {
        "yacht" -> rgb(157 + day * 86, 161 + day * 82, 154 + day * 83)
        "gondola" -> rgb(35 + day * 18, 42 + day * 17, 42 + day * 15)
        else -> rgb(ink, ink + 5, ink + 3)
    }
    drawPath(hull, fade(hullColor))
    // A pale rim keeps the hull outline readable.
    drawPath(hull, fade(rgba(224, 225, 211, 0.38 + day * 0.26)), style = stroke(max(0.36 * css, length * 0.028)))

    when (route.kind) {
        "yacht" -> {
            // Raised saloon, smoked glass along the side.
            val u = length * 0.13f
            val saloon = shape(
                at(length * 0.24f, -beam * 0.67f, u * 0.7f), at(length * 0.13f, beam * 0.65f, u),
                at(-length * 0.28f, beam * 0.65f, u), at(-length * 0.35f, -beam * 0.65f, u),
            )
            drawPath(saloon, fade(rgb(158 + day * 85, 162 + day * 81, 159 + day * 77)))
            drawPath(saloon, fade(rgba(207, 222, 219, 0.45 + day * 0.35)), style = stroke(max(0.5 * css, length * 0.035)))
            val glass = shape(
                at(length * 0.2f, -beam * 0.58f, u * 0.75f), at(length * 0.095f, beam * 0.58f, u * 0.92f),
                at(-length * 0.07f, beam * 0.58f, u * 0.92f), at(-length * 0.02f, -beam * 0.58f, u * 0.75f),
            )
            drawPath(glass, fade(rgba(69, 110, 122, 0.5 + day * 0.16)))
            // Bow rail, and a cabin light after dusk.
            val rail = Path().apply {
                val a = at(length * 0.32f, -beam * 0.55f, length * 0.03f)
                val b = at(length * 0.43f, 0f, length * 0.03f)
                val e = at(length * 0.28f, beam * 0.62f, length * 0.03f)
                moveTo(a.x, a.y)
                lineTo(b.x, b.y)
                lineTo(e.x, e.y)
            }
            drawPath(rail, fade(rgba(231, 236, 221, 0.6 + day * 0.3)), style = stroke(max(0.4 * css, length * 0.025)))
            // The cabin light fades linearly until day reaches 0.45. Day 0 gives 0.8, and day
            // 0.225 gives 0.4.
            if (day < 0.45) drawCircle(fade(rgba(245, 215, 155, 0.8 * (1 - day / 0.45))),
                radius = max(0.45 * css, length * 0.025).toFloat(),
                center = at(-length * 0.14f, beam * 0.6f, length * 0.09f))
        }

        "gondola" -> {
            // Curled prow and stern posts.
            val dark = fade(rgba(40, 47, 46, 0.8 + day * 0.15))
            val prow = Path().apply {
                val a = at(length * 0.46f, 0f)
                val b = at(length * 0.57f, 0f, length * 0.04f)
                val e = at(length * 0.54f, 0f, length * 0.13f)
                moveTo(a.x, a.y)
                quadraticTo(b.x, b.y, e.x, e.y)
            }
            val stern = Path().apply {
                val a = at(-length * 0.45f, 0f)
                val b = at(-length * 0.55f, 0f, length * 0.04f)
                val e = at(-length * 0.51f, 0f, length * 0.09f)
                moveTo(a.x, a.y)
                quadraticTo(b.x, b.y, e.x, e.y)
            }
            drawPath(prow, dark, style = stroke(max(0.6 * css, length * 0.055)))
            drawPath(stern, dark, style = stroke(max(0.6 * css, length * 0.055)))

            // Fraction of the oar cycle. The first 62% is the pull with the blade in the water,
            // and the rest is the recovery.
            val strokeT = (t * 0.34 * PACE + route.phase * 2) % 1
            val pull = strokeT < 0.62
            // The blade sweeps from -0.2 to 0.18 of the length during the pull and back from 0.18
            // to -0.2 during the recovery.
            val swing = (if (pull) -0.2 + strokeT / 0.62 * 0.38 else 0.18 - (strokeT - 0.62) / 0.38 * 0.38).toFloat()
            val hand = at(-length * 0.27f, length * 0.025f, length * 0.24f)
            // During the recovery, the blade lifts in a sine arch up to 0.09 of the length.
            val blade = at(-length * 0.24f + swing * length, length * 0.61f,
                if (pull) 0f else (length * 0.09 * sin((strokeT - 0.62) / 0.38 * PI)).toFloat())
            val shoulder = at(-length * 0.29f + (sin(strokeT * 2 * PI) * length * 0.018).toFloat(), 0f, length * 0.34f)
            val hip = at(-length * 0.32f, 0f, length * 0.15f)
            val head = at(-length * 0.29f, 0f, length * 0.42f)
            val figure = fade(rgba(41, 49, 48, 0.8 + day * 0.2))
            val limb = max(0.55 * css, length * 0.047).toFloat()
            // Torso and arm as one stroke from hip to hand.
            drawPath(Path().apply {
                moveTo(hip.x, hip.y)
                lineTo(shoulder.x, shoulder.y)
                lineTo(hand.x, hand.y)
            }, figure, style = stroke(limb.toDouble()))
            // Legs splaying from the hip.
            drawLine(figure, hip, at(-length * 0.35f, length * 0.04f), strokeWidth = limb, cap = StrokeCap.Round)
            drawLine(figure, hip, at(-length * 0.29f, -length * 0.04f), strokeWidth = limb, cap = StrokeCap.Round)
            drawCircle(fade(rgba(42, 49, 47, 0.85 + day * 0.15)), radius = max(0.5 * css, length * 0.041).toFloat(), center = head)

            val wood = fade(rgba(102, 90, 69, 0.7 + day * 0.27))
            drawLine(wood, hand, blade, strokeWidth = max(0.42 * css, length * 0.025).toFloat(), cap = StrokeCap.Round)
            drawLine(wood, blade, at(-length * 0.24f + swing * length + length * 0.045f, length * 0.66f,
                if (pull) 0f else length * 0.09f), strokeWidth = max(0.7 * css, length * 0.047).toFloat(), cap = StrokeCap.Round)

            // A ring spreads from the blade only during the pull.
            if (pull) inWater(marine, c) {
                // The ring the blade spreads in the water.
                val ringAge = ((strokeT / 0.62 + 0.1) % 1).toFloat()
                val swirl = at(-length * 0.24f + swing * length, length * 0.66f)
                val rx = length * (0.025f + ringAge * 0.065f)
                val ry = length * (0.012f + ringAge * 0.025f)
                drawOval(rgba(243, 245, 234, show * 0.38 * (1 - ringAge) * (0.4 + day * 0.6)),
                    topLeft = Offset(swirl.x - rx, swirl.y - ry),
                    size = Size(rx * 2, ry * 2),
                    style = Stroke((0.6 * css).toFloat()))
            }
        }

        "rowboat" -> {
            // Rowing cycle. Both oars share the beat and the blade offset.
            val beat = (t * 0.42 * PACE + route.phase * 2) % 1
            val together = (sin(beat * 2 * PI) * length * 0.22).toFloat()
            val seat = at(-length * 0.06f, 0f, length * 0.08f)
            val oar = fade(rgba(116, 96, 69, 0.7 + day * 0.25))
            for (sgn in listOf(-1f, 1f)) {
                val hand = at(-length * 0.08f, beam * sgn * 0.5f, length * 0.15f)
                val blade = at(length * 0.03f + together, sgn * length * 0.5f)
                drawLine(oar, hand, blade,
                    strokeWidth = max(0.45 * css, length * 0.032).toFloat(), cap = StrokeCap.Round)
                // The splash shows in the first half of the beat, where its sine is positive.
                if (beat < 0.5) inWater(marine, c) {
                    val rx = length * 0.05f
                    val ry = length * 0.022f
                    drawOval(rgba(240, 243, 232, show * 0.22 * sin(beat * PI * 2)),
                        topLeft = Offset(blade.x - rx, blade.y - ry),
                        size = Size(rx * 2, ry * 2),
                        style = Stroke((0.55 * css).toFloat()))
                }
            }
            drawOval(fade(rgba(88, 106, 103, 0.8 + day * 0.18)),
                topLeft = Offset(seat.x - length * 0.065f, seat.y - length * 0.065f - length * 0.09f),
                size = Size(length * 0.13f, length * 0.18f))
            drawCircle(fade(rgba(123, 110, 90, 0.8 + day * 0.18)),
                radius = max(0.5 * css, length * 0.046).toFloat(), center = at(-length * 0.07f, 0f, length * 0.23f))
        }

        "sailboat" -> {
            // Mainsail and jib set to leeward of the mast.
            val foot = at(-length * 0.055f, 0f, length * 0.055f)
            // The mast top leans sideways by roll times length, so the rig follows the hull's
            // roll.
            val top = Offset(foot.x + (roll * length).toFloat(), foot.y - length * 0.81f)
            // Sails are set toward the side the wind blows to, as given by the sign of windX.
            val to = if (marine.windX < 0.0) -1f else 1f
            val draft = length * 0.43f * to
            val cream = 215 + day * 26
            val seam = rgba(126, 134, 128, 0.25 + day * 0.14)

            val mainSail = shape(
                Offset(top.x + to * length * 0.025f, top.y + length * 0.07f),
                Offset(foot.x + draft, foot.y - length * 0.06f),
                Offset(foot.x + to * length * 0.025f, foot.y - length * 0.035f),
            )
            drawPath(mainSail, fade(rgb(cream, cream + 1, cream - 9)))
            drawPath(mainSail, fade(seam), style = stroke(max(0.32 * css, length * 0.018)))

            val jib = shape(
                Offset(top.x - to * length * 0.025f, top.y + length * 0.19f),
                Offset(foot.x - draft * 0.64f, foot.y - length * 0.08f),
                Offset(foot.x - to * length * 0.026f, foot.y - length * 0.045f),
            )
            drawPath(jib, fade(rgb(cream - 12, cream - 8, cream - 17)))
            drawPath(jib, fade(seam), style = stroke(max(0.32 * css, length * 0.018)))

            drawLine(fade(rgba(83, 94, 90, 0.66 + day * 0.23)), foot, top,
                strokeWidth = max(0.4 * css, length * 0.025).toFloat(), cap = StrokeCap.Round)
            // The forestay down to the bow.
            drawLine(fade(rgba(92, 100, 93, 0.28 + day * 0.12)), Offset(top.x, top.y + length * 0.2f), at(length * 0.42f, 0f),
                strokeWidth = max(0.3 * css, length * 0.013).toFloat(), cap = StrokeCap.Round)
        }

        else -> {
            // Canal boats get a lower cabin, at 0.105 of the length against 0.16.
            val cabinH = length * if (route.kind == "canalboat") 0.105f else 0.16f
            val cabin = shape(
                at(length * 0.22f, -beam * 0.6f, cabinH), at(length * 0.22f, beam * 0.6f, cabinH),
                at(-length * 0.28f, beam * 0.6f, cabinH), at(-length * 0.28f, -beam * 0.6f, cabinH),
            )
            drawPath(cabin, fade(rgb(150 + day * 70, 154 + day * 68, 145 + day * 65)))
            drawPath(cabin, fade(rgba(95, 108, 105, 0.4 + day * 0.22)), style = stroke(max(0.35 * css, length * 0.025)))
            if (route.kind == "canalboat") {
                val roof = shape(
                    at(length * 0.19f, -beam * 0.58f, cabinH * 1.02f), at(length * 0.19f, beam * 0.56f, cabinH * 1.02f),
                    at(-length * 0.26f, beam * 0.56f, cabinH * 1.02f), at(-length * 0.26f, -beam * 0.58f, cabinH * 1.02f),
                )
                drawPath(roof, fade(rgba(89, 128, 132, 0.36 + day * 0.23)))
                // Four pale slats cross the roof, 0.135 of the length apart.
                for (j in 0 until 4) {
                    val along = -length * 0.24f + j * length * 0.135f
                    drawLine(fade(rgba(224, 231, 218, 0.42 + day * 0.25)),
                        at(along, -beam * 0.6f, cabinH * 1.05f),
                        at(along, beam * 0.6f, cabinH * 1.05f),
                        strokeWidth = max(0.35 * css, length * 0.018).toFloat(), cap = StrokeCap.Round)
                }
            }
            drawLine(fade(rgba(66, 89, 94, 0.28 + day * 0.22)),
                at(-length * 0.25f, beam * 0.65f, cabinH * 0.62f),
                at(length * 0.2f, beam * 0.65f, cabinH * 0.62f),
                strokeWidth = max(0.5 * css, length * 0.041).toFloat(), cap = StrokeCap.Round)
            // Three window lamps fade in as day drops below 0.55, at full strength below 0.08.
            if (day < 0.55) {
                val lamp = rgba(242, 208, 144, (1 - smooth(0.08, 0.55, day)) * 0.84)
                for (j in 0 until 3) {
                    val lt = at(-length * 0.18f + j * length * 0.13f, beam * 0.68f, cabinH * 0.6f)
                    val rx = max(0.4 * css, length * 0.024).toFloat()
                    val ry = max(0.32 * css, length * 0.02).toFloat()
                    drawOval(fade(lamp),
                        topLeft = Offset(lt.x - rx, lt.y - ry),
                        size = Size(rx * 2, ry * 2))
                }
            }
        }
    }

}

/**
 * Flies each bird across the flight rectangle on a looping lane. Birds that would touch the edges
 * or any sky exclusion are skipped, and those near the sides fade. Each bird is drawn as a
 * flapping wing stroke and a body, in a frame translated to the bird and rolled.
 */
private fun DrawScope.drawBirds(
    marine: SceneMarine, sea: Sea, day: Double, t: Double, c: Cover,
) {
    // Birds appear as day passes 0.17..0.4, scaled by sea activity.
    val emergence = smooth(0.17, 0.4, day) * sea.activity
    if (marine.birds.isEmpty() || emergence < 0.003) return
    val flight = marine.flight
    // An empty or inverted flight rectangle draws nothing.
    if (flight.right <= flight.left || flight.bottom <= flight.top) return
    // Birds fly inside the flight rectangle, never over the sky exclusions.
    val airMask = Path().apply {
        addRect(Rect(
            c.px(flight.left), c.py(flight.top),
            c.px(flight.right), c.py(flight.bottom),
        ))
    }
    clipped(airMask, marine.skyExclusions.map { path(it, c) }) {
        for (bird in marine.birds) {
            // The local time jitters by up to 0.38, so birds sharing a period do not stay in
            // lockstep.
            val life = t + 0.38 * sin(t * 0.14 + bird.phase * 2 * PI)
            val phase = frac(life * PACE / bird.period + bird.phase)
            // u runs from -0.08 to 1.08, moving right for a positive direction and left otherwise.
            val u = if (bird.direction > 0) -0.08 + phase * 1.16 else 1.08 - phase * 1.16
            // Bird size in CSS pixels, clamped to 2..5.6.
            val beam = (c.cssWidth * bird.size).coerceIn(2.0, 5.6)
            // Margins that keep the whole bird inside the flight rectangle.
            val halfW = beam * 1.5 / c.cssWidth
            val halfH = beam * 1.5 / (c.height / c.css)
            val band = flight.bottom - flight.top
            // A band too thin to hold the bird vertically skips that bird.
            if (band < halfH * 2) continue
            // Lanes fill the middle 60% of the band, and the arc swings up to 15% of the band
            // around them.
            val lane = flight.top + (0.2 + bird.lane * 0.6) * band
            val arc = (sin(phase * PI) * 0.08 + sin(t * 0.24 + bird.phase * 2 * PI) * 0.07) * band
            val yu = (lane + arc).coerceIn(flight.top + halfH, flight.bottom - halfH)
            if (u - halfW < flight.left || u + halfW > flight.right) continue
            // Skips a bird whose centre lies in a sky exclusion or whose box touches one.
            if (marine.skyExclusions.any {
                    it.contains(Point(u, yu)) ||
                        SceneMarine.touches(it, u - halfW, yu - halfH, u + halfW, yu + halfH)
                }) continue
            // The bird fades over 0.025 of scene width just inside each margin.
            val inView = smooth(flight.left + halfW, flight.left + halfW + 0.025, u) *
                (1 - smooth(flight.right - halfW - 0.025, flight.right - halfW, u))
            if (inView < 0.003) continue

            val tick = frac(t / bird.beatPeriod + bird.flap)
            // The wings beat only during the first beatDuty of each beat period, with soft edges,
            // and glide otherwise.
            val beat = smooth(0.0, 0.045, tick) * (1 - smooth(bird.beatDuty - 0.055, bird.beatDuty, tick))
            val oar = sin(t * bird.beatRate + bird.flap * 7) * beat * (0.85 + sea.gust * 0.15)
            val rolling = sin(t * 0.31 + bird.phase * 2 * PI) * bird.bank + sin(t * 0.1 + bird.flap) * 0.035
            val glide = 0.06 * sin(t * 0.8 + bird.flap)
            val span = (beam * c.css).toFloat()
            // Wing tips sit 0.13 of the span above the body at rest, moving with the flap and,
            // between beats, the glide.
            val tipLift = ((-0.13 + oar * 0.5 + glide * (1 - beat)) * span).toFloat()
            // Rolling lengthens one wing and shortens the other by 0.8 × rolling.
            val wingA = (1 + rolling * 0.8).toFloat()
            val wingB = (1 - rolling * 0.8).toFloat()
            // Larger birds are more opaque, with size adding 14 times its value to a base of 0.38.
            val alpha = emergence * inView * (0.38 + bird.size * 14)
            val tilt = rolling.toFloat()
            // The bird is drawn around the origin, moved to its position and rolled by rolling
            // plus a small tilt in its flight direction.
            withTransform({
                translate(c.px(u), c.py(yu))
                rotateRad((rolling + bird.direction * 0.045).toFloat(), Offset.Zero)
            }) {
                val wings = Path().apply {
                    moveTo(-span * wingA, tipLift + tilt * span * 0.14f)
                    cubicTo(-span * 0.6f * wingA, tipLift - span * 0.16f, -span * 0.28f, -span * 0.22f, 0f, 0f)
                    cubicTo(span * 0.27f, -span * 0.17f, span * 0.63f * wingB, tipLift - span * 0.12f, span * wingB, tipLift + span * 0.035f - tilt * span * 0.14f)
                }
                drawPath(wings, rgba(83, 101, 107, alpha), style = Stroke(max(0.55f * c.css.toFloat(), span * 0.16f), cap = StrokeCap.Round, join = StrokeJoin.Round))
                // The body, tilted toward the direction of flight.
                rotateRad((-bird.direction * 0.2).toFloat(), pivot = Offset(0f, span * 0.025f)) {
                    drawOval(rgba(80, 98, 104, alpha),
                        topLeft = Offset(-span * 0.18f, span * 0.025f - span * 0.085f),
                        size = Size(span * 0.36f, span * 0.17f))
                }
            }
        }
    }
}
