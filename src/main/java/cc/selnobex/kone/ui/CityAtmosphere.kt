/*
 * Paints two translucent overlays for a city scene: a lighting pass (sun scattering fans, sunlit
 * facades with drifting cloud shadows, sun and moon glitter on water) and a weather pass (overcast
 * tint, fog, rain haze, rain streaks, snowflakes, ripple rings). Both public entry points open an
 * offscreen layer over x..x+w by h, clip to a horizontal band, run their sub-passes in order, pop
 * the clip, mask the layer with featherEdges so the band fades at top and bottom, then pop the
 * layer to composite it. Shared helpers rows and drawStreak turn water rings into per-row gradient
 * lines, and rgba clamps alpha.
 */
package cc.selnobex.kone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.Environment
import cc.selnobex.kone.city.Precipitation
import cc.selnobex.kone.city.SceneMotion
import cc.selnobex.kone.city.ScenePaintings
import cc.selnobex.kone.city.Seeds
import cc.selnobex.kone.city.SkyState
import cc.selnobex.kone.city.Sunlight
import cc.selnobex.kone.city.WeatherProfile
import cc.selnobex.kone.city.moonReflection
import cc.selnobex.kone.city.smooth
import cc.selnobex.kone.city.unit
import cc.selnobex.kone.city.wrap

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

// Alpha is clamped to 0..1 before being scaled to a byte.
private fun rgba(r: Int, g: Int, b: Int, alpha: Double): Color =
    Color(r, g, b, (unit(alpha) * 255).roundToInt())

// Fades the layer's top and bottom edges by masking it with a black alpha gradient.
private fun DrawScope.featherEdges(
    cover: Cover,
    top: Double,
    bottom: Double,
    vararg stops: Pair<Float, Float>,
) {
    // Each stop becomes black with the given alpha, so under DstIn the layer keeps its own alpha
    // scaled by that value, and a stop alpha of 0 erases it.
    val brush = Brush.verticalGradient(
        *stops.map { (at, alpha) -> at to Color.Black.copy(alpha = alpha) }.toTypedArray(),
        startY = cover.py(top),
        endY = cover.py(bottom),
    )
    drawRect(
        brush,
        Offset(cover.x.toFloat(), cover.py(top)),
        Size(cover.w.toFloat(), cover.py(bottom) - cover.py(top)),
        blendMode = BlendMode.DstIn,
    )
}

/**
 * Entry point for the lighting pass; focus scales scattering, the sun path and the moon, while
 * facades always get the unscaled sun strength.
 */
fun DrawScope.drawLighting(
    scene: CityScene,
    paintings: ScenePaintings,
    sky: SkyState,
    environment: Environment,
    focus: Double,
    x: Int,
    w: Int,
    h: Int,
) {
    val motion = SceneMotion.of(scene)
    val cover = Cover(x, w, h, scene)
    val sun = Sunlight.of(sky)
    // With no measured transmission, it is estimated from cloud cover: clear sky gives 1.0, full
    // cover 0.58, and cover 0.5 gives 0.79.
    val surfaceTransmission = environment.transmission ?: (0.58 + 0.42 * (1.0 - environment.cloudCover))
    // Example: sun strength 0.4, transmission 0.79, fogVisibility 1 gives 0.4 × 0.79 × 2.25 ≈
    // 0.71.
    val strength = sun.strength * surfaceTransmission * environment.fogVisibility * 2.25
    val moon = moonReflection(sky, motion) * focus
    // Returning here means no layer is opened when neither sun nor moon contributes.
    if (strength <= 0.0 && moon <= 0.0) return

    val canvas = drawContext.canvas
    // The offscreen layer confines featherEdges' DstIn mask to the lighting; the inner save pairs
    // with the clip, and the two restores below pop the clip first, then the layer.
    canvas.saveLayer(Rect(x.toFloat(), 0f, (x + w).toFloat(), h.toFloat()), Paint())
    canvas.save()
    canvas.clipRect(
        x.toFloat(), cover.py(0.13).toFloat(),
        (x + w).toFloat(), cover.py(0.68).toFloat(),
    )
    if (strength > 0.0) {
        if (focus > 0.0) drawScattering(sky, sun, strength * focus, environment, cover)
        drawFacades(scene, paintings, sky, sun, strength, environment, cover)
        if (focus > 0.0) drawSunPath(motion, sky, sun, strength * focus, environment, cover)
    }
    // The moon path also needs fog visibility above zero, although its alpha is scaled by
    // fogVisibility again inside.
    if (environment.fogVisibility > 0.0 && moon > 0.0) {
        drawMoonPath(motion, sky, moon, environment, cover)
    }
    canvas.restore()
    featherEdges(
        cover, 0.13, 0.68,
        0f to 0f, 0.06f to 1f, 0.88f to 1f, 1f to 0f,
    )
    canvas.restore()
}

/**
 * Draws two blurred light fans from the sun body down toward the water band; nothing is drawn
 * without a body or when the sun is out of frame.
 */
private fun DrawScope.drawScattering(
    sky: SkyState,
    sun: Sunlight,
    strength: Double,
    environment: Environment,
    cover: Cover,
) {
    val body = sky.body ?: return
    if (!sun.inFrame) return
    val w = cover.w.toFloat()
    val h = cover.height.toFloat()
    val ox = cover.px(body.x).toFloat()
    val oy = cover.py(body.y).toFloat()
    // Ranges from 0.76 under full cloud to 1.0 when clear.
    val modulation = 0.76 + 0.24 * (1.0 - environment.cloudCover)
    // Target x mirrors the body about the centre at 36 %: body.x 0.8 gives 0.392, shifted by ∓0.08
    // for the two fans plus a slow sine sway from advection.
    repeat(2) { index ->
        val target = Offset(
            cover.px(0.5 + (0.5 - body.x) * 0.36 + (index - 0.5) * 0.16 + 0.04 * sin(environment.advection * 0.067 + index * 0.7)).toFloat(),
            cover.py(0.54 + index * 0.035).toFloat(),
        )
        val spread = w * (0.19f + index * 0.095f)
        // The fan is a narrow neck 2.4 % of cover.w wide at the sun, flaring to ±spread at the
        // target with a shallow quadratic belly below it.
        val fan = Path().apply {
            moveTo(ox - w * 0.012f, oy)
            cubicTo(ox - w * 0.035f, oy + h * 0.08f, target.x - spread, target.y - h * 0.11f, target.x - spread, target.y)
            quadraticTo(target.x, target.y + h * 0.04f, target.x + spread, target.y)
            cubicTo(target.x + spread, target.y - h * 0.11f, ox + w * 0.035f, oy + h * 0.08f, ox + w * 0.012f, oy)
            close()
        }
        // Example: strength 0.7, modulation 1, warm 1 gives 0.7 × 0.155 ≈ 0.11 at the brightest
        // stop.
        val alpha = strength * modulation * (0.12 + sun.warm * 0.035)
        val gradient = Brush.linearGradient(
            0f to rgba(255, 248, 223, 0.0),
            0.22f to rgba(255, 241, 207, alpha * 0.65),
            0.62f to rgba(255, 236, 195, alpha),
            1f to rgba(255, 237, 207, 0.0),
            start = Offset(ox, oy),
            end = target,
        )
        // A raw Paint is used so a Skia blur mask filter can be set on it, which the Brush-based
        // DrawScope calls do not take.
        val paint = Paint()
        gradient.applyTo(size, paint, 1f)
        // Blur radius is 5 × cover.css or 2.5 % of cover.w, whichever is larger.
        paint.skiaPaint.maskFilter = MaskFilter.makeBlur(
            FilterBlurMode.NORMAL, max(5.0 * cover.css, cover.w * 0.025).toFloat(),
        )
        drawContext.canvas.drawPath(fan, paint)
    }
}

/**
 * Builds lit facades in a nested layer: a warm gradient, cloud shadows cut out with DstOut, then
 * the facade painting applied with DstIn so light survives only where that painting has alpha.
 */
private fun DrawScope.drawFacades(
    scene: CityScene,
    paintings: ScenePaintings,
    sky: SkyState,
    sun: Sunlight,
    strength: Double,
    environment: Environment,
    cover: Cover,
) {
    val canvas = drawContext.canvas
    val w = cover.w.toFloat()
    val h = cover.height.toFloat()
    canvas.saveLayer(Rect(cover.x.toFloat(), 0f, cover.x + w, cover.h.toFloat()), Paint())

    // bias is the sine of the sun azimuth minus the scene bearing in degrees, −1..1; bias 1 makes
    // the left edge 0.44 and the right edge 1.0 of surface.
    val bias = sin((sky.sunAzimuth - scene.bearing) * PI / 180.0)
    // Warmer sun lowers green and blue: warm 1 gives 255, 235, 201.
    val g = (249 - sun.warm * 14).roundToInt()
    val b = (228 - sun.warm * 27).roundToInt()
    val surface = strength * 0.48
    val surfaceGradient = Brush.horizontalGradient(
        listOf(
            rgba(255, g, b, surface * (0.72 - bias * 0.28)),
            rgba(255, g, b, surface * (0.72 + bias * 0.28)),
        ),
        startX = cover.x.toFloat(), endX = cover.x + w,
    )
    drawRect(surfaceGradient, Offset(cover.x.toFloat(), cover.py(0.25).toFloat()), Size(w, h * 0.45f))

    repeat(3) { index ->
        val period = w * 1.8f
        val drift = (environment.advection * w * 0.009 * (0.6 + index * 0.13)).toFloat()
        // Kotlin's % keeps the sign of the dividend, so xc can be negative; drawing copies at xc −
        // period, xc and xc + period keeps the shadow visible across the wrap.
        val xc = (index * 0.52f * w + drift) % period - w * 0.3f
        val yc = cover.py(0.39 + index * 0.075).toFloat()
        val radiusX = w * (0.27f + index * 0.035f)
        val radiusY = h * 0.11f
        // Shadow opacity runs from 0.18 with clear sky to 0.48 at full cloud.
        val opacity = (0.18 + environment.cloudCover * 0.30).toFloat()
        for (offset in listOf(xc - period, xc, xc + period)) {
            // The transform maps a unit circle onto a radiusX by radiusY ellipse, so the −1..1
            // rect covers the whole radial gradient.
            withTransform({
                translate(cover.x + offset, yc)
                scale(radiusX, radiusY, Offset.Zero)
            }) {
                val shadow = Brush.radialGradient(
                    0f to Color.Black.copy(alpha = opacity),
                    1f to Color.Black.copy(alpha = 0f),
                    center = Offset.Zero,
                    radius = 1f,
                )
                drawRect(
                    shadow, topLeft = Offset(-1f, -1f),
                    size = Size(2f, 2f), blendMode = BlendMode.DstOut,
                )
            }
        }
    }

    drawImage(
        paintings.facades,
        dstOffset = IntOffset(cover.x, cover.top.roundToInt()),
        dstSize = IntSize(cover.w, cover.height.roundToInt()),
        blendMode = BlendMode.DstIn,
    )
    canvas.restore()
}

/**
 * Walks rows in units of cover.css from one unit below top × cssHeight while below bottom ×
 * cssHeight, handing each row's unit y and its pixel y to each. Example: height 600, css 2, top
 * 0.32, bottom 0.675, step 2 yields rows 97, 99 … 201; an inverted band yields none, and the step
 * must be positive.
 */
private inline fun rows(
    cover: Cover,
    top: Double,
    bottom: Double,
    step: Double,
    each: (yCss: Double, py: Float) -> Unit,
) {
    val cssHeight = cover.height / cover.css
    var yCss = top * cssHeight + 1
    while (yCss < bottom * cssHeight) {
        each(yCss, (cover.top + yCss * cover.css).toFloat())
        yCss += step
    }
}

/**
 * Paints the sun's glitter column on each water ring, one horizontal streak per row under the
 * sun's x, inside clipped with the ring path and the exclusion paths.
 */
private fun DrawScope.drawSunPath(
    motion: SceneMotion,
    sky: SkyState,
    sun: Sunlight,
    strength: Double,
    environment: Environment,
    cover: Cover,
) {
    val body = sky.body ?: return
    if (!sun.inFrame || motion.water.isEmpty()) return
    val cssWidth = cover.w / cover.css
    val cssHeight = cover.height / cover.css
    val exclusions = motion.waterExclusions.map { path(it, cover) }
    motion.water.forEachIndexed { index, ring ->
        val top = max(0.32, ring.top)
        val bottom = min(0.675, ring.bottom)
        if (bottom <= top) return@forEachIndexed
        clipped(path(ring, cover), exclusions) {
            rows(
                cover, top, bottom, max(2.0, cssWidth * 0.009),
            ) { yCss, py ->
                val distance = unit((yCss - cssHeight * 0.30) / (cssHeight * 0.36))
                val phase = yCss * 0.17 + index * 2.1
                val drift = sin(phase + environment.advection * 0.80) * cssWidth * 0.008 * (0.80 + environment.waveGroup * 0.40)
                val halfWidth = cssWidth * (0.012 + distance * 0.072) * (0.7 + 0.3 * sin(phase * 1.7))
                // The squared sine keeps the flicker factor between 0.55 and 1.
                val alpha = strength * (0.17 + sun.warm * 0.055) * (0.55 + 0.45 * sin(phase + environment.advection * 0.70).pow(2))
                drawStreak(
                    cover.px(body.x) + (drift * cover.css).toFloat(), py,
                    (halfWidth * cover.css).toFloat(),
                    max(0.5, cssWidth * 0.0025) * cover.css,
                    rgba(255, 245, 212, 0.0), rgba(255, 246, 216, alpha), BlendMode.SrcOver,
                )
            }
        }
    }
}

/**
 * Moon counterpart of drawSunPath with cool colours and Screen blending, without the in-frame
 * test; an empty band simply gives rows nothing to draw.
 */
private fun DrawScope.drawMoonPath(
    motion: SceneMotion,
    sky: SkyState,
    strength: Double,
    environment: Environment,
    cover: Cover,
) {
    val body = sky.body ?: return
    val cssWidth = cover.w / cover.css
    val cssHeight = cover.height / cover.css
    // Missing transmission counts as full, clamped to 0..1.
    val surfaceTransmission = unit(environment.transmission ?: 1.0)
    val exclusions = motion.waterExclusions.map { path(it, cover) }
    motion.water.forEachIndexed { index, ring ->
        val top = max(0.30, ring.top)
        val bottom = min(0.68, ring.bottom)
        clipped(path(ring, cover), exclusions) {
            rows(
                cover, top, bottom, max(2.5, cssWidth * 0.011),
            ) { yCss, py ->
                val depth = unit((yCss - top * cssHeight) / max(1.0, (bottom - top) * cssHeight))
                val phase = yCss * 0.19 + index * 1.2
                val drift = sin(phase + environment.advection * 0.72) * cssWidth * 0.012
                val halfWidth = cssWidth * (0.012 + depth * 0.055) * (0.8 + 0.2 * sin(phase * 1.7))
                val alpha = strength * surfaceTransmission * environment.fogVisibility * 1.95 * (0.32 + 0.68 * sin(phase + environment.advection * 0.58).pow(2))
                drawStreak(
                    cover.px(body.x) + (drift * cover.css).toFloat(), py,
                    (halfWidth * cover.css).toFloat(),
                    max(0.6, cssWidth * 0.0025) * cover.css,
                    rgba(181, 210, 225, 0.0), rgba(195, 220, 231, alpha), BlendMode.Screen,
                )
            }
        }
    }
}

/**
 * Draws one horizontal line from xc − halfWidth to xc + halfWidth whose gradient fades from edge
 * colour to centre colour and back; a non-positive half-width draws nothing.
 */
private fun DrawScope.drawStreak(
    xc: Float,
    py: Float,
    halfWidth: Float,
    width: Double,
    edge: Color,
    center: Color,
    blend: BlendMode,
) {
    if (halfWidth <= 0f) return
    val gradient = Brush.horizontalGradient(
        0f to edge,
        0.5f to center,
        1f to edge,
        startX = xc - halfWidth,
        endX = xc + halfWidth,
    )
    drawLine(
        gradient,
        Offset(xc - halfWidth, py),
        Offset(xc + halfWidth, py),
        strokeWidth = width.toFloat(),
        blendMode = blend,
    )
}

/**
 * Entry point for the weather pass; sub-passes run atmosphere, rain, snow, then rings, each over
 * the last. The feather keeps 0.07..0.73 of the band opaque, fades to zero by 0.91 and clears the
 * rest.
 */
fun DrawScope.drawWeather(
    scene: CityScene,
    sky: SkyState,
    weather: WeatherProfile,
    environment: Environment,
    seconds: Double,
    x: Int,
    w: Int,
    h: Int,
) {
    val cover = Cover(x, w, h, scene)
    val canvas = drawContext.canvas
    canvas.saveLayer(Rect(x.toFloat(), 0f, (x + w).toFloat(), h.toFloat()), Paint())
    canvas.save()
    canvas.clipRect(x.toFloat(), cover.py(0.13).toFloat(), (x + w).toFloat(), cover.py(0.70).toFloat())
    drawAtmosphere(scene, sky.daylight, weather, seconds, cover)
    val precipitation = Precipitation.of(scene)
    drawRain(precipitation, sky.daylight, weather, seconds, cover)
    drawSnow(precipitation, weather, seconds, cover)
    drawRings(scene, precipitation, sky.daylight, weather, seconds, cover)
    canvas.restore()
    featherEdges(
        cover, 0.13, 0.70,
        0f to 0f, 0.07f to 1f, 0.73f to 1f, 0.91f to 0f, 1f to 0f,
    )
    canvas.restore()
}

private fun DrawScope.drawAtmosphere(
    scene: CityScene,
    day: Double,
    p: WeatherProfile,
    time: Double,
    cover: Cover,
) {
    val w = cover.w.toFloat()
    val h = cover.height.toFloat()
    // Example: full cloud and rain 1 give 0.035 + 0.6 × 0.2 = 0.155 at the top of the tint.
    val overcast = p.cloudCover * (0.035 + (p.rain * 0.6 + p.snow * 0.22) * 0.20)
    val overcastBrush = Brush.verticalGradient(
        0f to rgba(67, 79, 85, overcast),
        0.46f to rgba(86, 99, 105, overcast * 0.60),
        1f to rgba(86, 99, 105, 0.0),
        startY = cover.py(0.13).toFloat(), endY = cover.py(0.64).toFloat(),
    )
    drawRect(overcastBrush, Offset(cover.x.toFloat(), cover.py(0.13).toFloat()), Size(w, h * 0.53f))

    // Example: fog 1 with no rain and no wetness gives 0.27; the result is clamped to 0..1.
    val fog = unit(p.fog * 0.27 + (p.rain * 0.6 + p.snow * 0.22) * 0.075 + p.wetness * (1 - p.rain) * 0.025)
    if (fog > 0.0001) {
        // Combines all mist rings into one path, or null when there are none, which is then passed
        // to clipped as is.
        val fogBand = SceneMotion.of(scene).mist.takeIf { it.isNotEmpty() }?.let { rings ->
            Path().apply { rings.forEach { addPath(path(it, cover)) } }
        }
        clipped(fogBand, emptyList()) {
            val horizon = scene.cloudBand
            // Fog sits 0.07 below the cloud band's second value, clamped to 0.27..0.40; without a
            // band 0.267 gives 0.337.
            val horizonPy = cover.py(
                ((horizon?.second ?: 0.267) + 0.07).coerceIn(0.27, 0.40),
            ).toFloat()
            val (r, g, b) = if (day > 0.45) Triple(217, 220, 214) else Triple(118, 134, 143)
            repeat(3) { index ->
                val xc = cover.x + w * (
                    0.18f + index * 0.34f + (0.07 * sin(time * (0.017 + index * 0.004) + index)).toFloat()
                )
                val yc = horizonPy + h * (0.012 * sin(time * 0.025 + index) + index * 0.018).toFloat()
                // Squashing vertically by 0.38 about the centre turns each radial glow into a flat
                // ellipse; the rect 2w tall covers the full radius.
                withTransform({ scale(1f, 0.38f, Offset(xc, yc)) }) {
                    val brush = Brush.radialGradient(
                        0f to rgba(r, g, b, fog * (0.58 - index * 0.10)),
                        1f to rgba(r, g, b, 0.0),
                        center = Offset(xc, yc), radius = w * (0.49f + index * 0.08f),
                    )
                    drawRect(brush, Offset(cover.x.toFloat(), yc - w), Size(w, w * 2))
                }
            }
        }
    }

    if (p.rain > 0.02) {
        // The haze swings ±0.26 of the width around 0.48, with a phase fixed per scene from its
        // seed modulo 61.
        val x = cover.x + w * (0.48f + (0.26 * sin(time * 0.009 + (Seeds.of(scene.id).toUInt() % 61u).toInt())).toFloat())
        val y = cover.py(0.365).toFloat()
        val intensity = p.rain * (if (day > 0.30) 0.065 else 0.045)
        withTransform({
            translate(x, y)
            scale(0.7f, 1.35f, Offset.Zero)
        }) {
            val brush = Brush.radialGradient(
                0f to rgba(111, 133, 143, intensity),
                0.6f to rgba(111, 133, 143, intensity * 0.48),
                1f to rgba(111, 133, 143, 0.0),
                center = Offset.Zero, radius = w * 0.34f,
            )
            drawRect(brush, Offset(-w * 0.34f, -w * 0.34f), Size(w * 0.68f, w * 0.68f))
        }
    }
}

private fun DrawScope.drawRain(
    precipitation: Precipitation,
    day: Double,
    p: WeatherProfile,
    time: Double,
    cover: Cover,
) {
    // Rain 1 draws 210 drops, so precipitation.drops must hold at least that many.
    val count = (210 * p.rain).roundToInt()
    val w = cover.w.toDouble()
    val h = cover.height.toDouble()
    repeat(count) { index ->
        val drop = precipitation.drops[index]
        // Wrapped x in 0..1 is stretched to −0.09..1.09 of the width so drops enter and leave past
        // the edges.
        val dropX = ((wrap(drop.x + time * drop.drift, 1.0) * 1.18 - 0.09) * w + cover.x).toFloat()
        // Drops fall through 0.1..0.75 of the scene, nearer ones (higher depth) faster.
        val dropY = cover.py(0.1 + wrap(drop.y + time * drop.speed * (0.6 + drop.depth * 0.8), 1.0) * 0.65)
        val length = h * (0.003 + drop.depth * 0.012) * (0.6 + p.rain * 0.5) * 1.18
        val slant = length * (0.18 + p.wind * 0.2 + 0.09 * sin(time * 0.13 + drop.phase))
        val alpha = (0.065 + drop.depth * 0.12) * drop.alpha * (0.65 + p.rain * 0.35) * 1.2
        val color = if (day > 0.35) rgba(110, 135, 148, alpha) else rgba(187, 204, 207, alpha * 0.95)
        drawLine(
            color,
            Offset(dropX, dropY),
            Offset(dropX + slant.toFloat(), dropY + length.toFloat()),
            ((0.35 + drop.depth * 0.65) * cover.css).toFloat(),
            cap = StrokeCap.Round,
        )
    }
}

private fun DrawScope.drawSnow(
    precipitation: Precipitation, p: WeatherProfile, time: Double, cover: Cover,
) {
    // Snow 1 draws 125 flakes, so precipitation.flakes must hold at least that many.
    val count = (125 * p.snow).roundToInt()
    repeat(count) { index ->
        val flake = precipitation.flakes[index]
        val x = wrap(
            flake.x + time * flake.drift + 0.023 * p.wind * sin(time / flake.period + flake.phase), 1.0,
        )
        val y = cover.py(0.1 + wrap(flake.y + time * flake.speed, 1.0) * 0.65).toFloat()
        val radius = ((0.45 + flake.depth * 1.4) * cover.css).toFloat()
        drawOval(
            rgba(242, 244, 239, 0.18 + flake.depth * 0.36),
            Offset(cover.px(x).toFloat() - radius, y - radius * 0.85f),
            Size(radius * 2, radius * 1.7f),
        )
    }
}

private fun DrawScope.drawRings(
    scene: CityScene,
    precipitation: Precipitation,
    day: Double,
    p: WeatherProfile,
    time: Double,
    cover: Cover,
) {
    // Rain sets the share of rings in use: 40 rings at rain 0.5 gives 20; zero skips the clip
    // entirely.
    val activeCount = (precipitation.rings.size * p.rain).roundToInt()
    if (activeCount == 0) return
    val motion = SceneMotion.of(scene)
    val water = Path().apply { motion.water.forEach { addPath(path(it, cover)) } }
    clipped(water, motion.waterExclusions.map { path(it, cover) }) {
        val stroke = Stroke(width = (0.5 * cover.css).toFloat())
        repeat(activeCount) { index ->
            val ring = precipitation.rings[index]
            // life cycles 0..1 over each ring's period, offset by its phase.
            val life = wrap(time / ring.period + ring.phase, 1.0)
            val x = cover.px(ring.x).toFloat()
            val y = cover.py(ring.y).toFloat()
            // Radius grows from 0.1 % to 1.2 % of cover.w over a cycle, times the ring's scale.
            val radius = (cover.w * (0.001 + 0.011 * life) * ring.scale).toFloat()
            // Opacity falls linearly to zero at the end of a cycle, is multiplied by smooth(life ×
            // 9) and is dimmer at night.
            val alpha = 0.27 * (1 - life) * smooth(life * 9) * (0.55 + 0.45 * day)
            // Each ring is an ellipse 0.29 of its radius tall, tilted slightly.
            rotateRad(-0.035f, Offset(x, y)) {
                drawOval(
                    rgba(220, 232, 229, alpha),
                    Offset(x - radius, y - radius * 0.29f),
                    Size(radius * 2, radius * 0.58f),
                    style = stroke,
                )
            }
            // A small splash line shows only in the first fifth of a cycle, its alpha falling from
            // 0.19 to 0.
            if (life < 0.2) {
                drawLine(
                    rgba(219, 231, 231, (1 - life * 5) * 0.19),
                    Offset(x, y), Offset(x + radius * 0.1f, y - (cover.w * 0.004 * (1 - life * 5)).toFloat()),
                    strokeWidth = (0.5 * cover.css).toFloat(),
                )
            }
        }
    }
}
