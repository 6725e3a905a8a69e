/*
 * Animates a city panel by drawing layered effects over its still painting. Water rows of the
 * painting are redrawn with small horizontal shifts, and glints, drifting cloud bitmaps, swaying
 * mist ellipses and night window glows are added on top. drawMotion builds a SceneMotion and a
 * Cover, then calls each layer in a fixed order inside one offscreen layer bounded to the panel.
 * Geometry arrives from SceneMotion as ratios and is placed through Cover, while movement comes
 * from the Environment values and the seconds clock. Two module-level caches, water rows and cloud
 * bitmaps, persist across calls and are read and filled under synchronized blocks.
 */
package cc.selnobex.kone.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.Environment
import cc.selnobex.kone.city.Polygon
import cc.selnobex.kone.city.SceneMotion
import cc.selnobex.kone.city.SkyState
import cc.selnobex.kone.city.WaterRow
import cc.selnobex.kone.city.WindowLight
import cc.selnobex.kone.city.activity
import cc.selnobex.kone.city.cloudPigment
import cc.selnobex.kone.city.lightStrength
import cc.selnobex.kone.city.reflectionX
import cc.selnobex.kone.city.smooth
import cc.selnobex.kone.city.unit
import cc.selnobex.kone.city.wrap

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Layered subtle motion driven by the Kotlin scene motion model.

private val waterRows = object : LinkedHashMap<String, List<List<WaterRow>>>(16, 0.75f, true) {
    // Bounded LRU cache of row geometry per scene and panel size.
    override fun removeEldestEntry(
        eldest: Map.Entry<String, List<List<WaterRow>>>?
    ): Boolean = size > 24
}

/**
 * Draws one frame of motion for the panel whose left edge is x and whose size is w by h; seconds
 * drives the periodic terms.
 */
fun DrawScope.drawMotion(
    scene: CityScene,
    painting: PanelPainting,
    lights: List<WindowLight>,
    sky: SkyState,
    environment: Environment,
    seconds: Double,
    x: Int,
    w: Int,
    h: Int,
) {
    val motion = SceneMotion.of(scene)
    val cover = Cover(x, w, h, scene)
    // Rounds daylight to three decimals, so 0.12345 becomes 0.123.
    val daylight = (sky.daylight * 1000).roundToInt() / 1000.0
    // The layer bounds the drawing to the panel rectangle. It also keeps the DstOut erase in
    // drawWater acting on this layer's content, not on whatever was drawn beneath it.
    drawContext.canvas.saveLayer(Rect(x.toFloat(), 0f, (x + w).toFloat(), h.toFloat()), Paint())
    // The banks erase runs inside drawWater, so it removes only shifted water and glints; clouds,
    // mist and lights are drawn after it and stay untouched.
    drawWater(scene, motion, painting, sky, daylight, environment, seconds, cover)
    drawClouds(motion, daylight, environment, seconds, cover)
    drawMist(motion, daylight, environment, seconds, cover)
    drawLights(motion, lights, daylight, seconds, cover)
    drawContext.canvas.restore()
}

/**
 * Starts the path at the first point and draws straight edges to the rest, with close() joining
 * the last point back to the first; each point goes through cover.px and cover.py.
 */
fun Polygon.path(cover: Cover): Path = Path().apply {
    points.forEachIndexed { index, p ->
        if (index == 0) moveTo(cover.px(p.x), cover.py(p.y)) else lineTo(cover.px(p.x), cover.py(p.y))
    }
    close()
}

/**
 * Both functions take a Polygon and a Cover, so on the JVM they would share one signature; this
 * one is exported as pathOf.
 */
@JvmName("pathOf") fun path(polygon: Polygon, cover: Cover): Path = polygon.path(cover)

/**
 * Draws block with the clip narrowed to inside (skipped when null) and with every path in outside
 * cut away; save and restore keep the clip from leaking to later drawing.
 */
fun DrawScope.clipped(inside: Path?, outside: List<Path>, block: DrawScope.() -> Unit) {
    val canvas = drawContext.canvas
    canvas.save()
    inside?.let { canvas.clipPath(it) }
    // Each Difference clip removes its area from the clip so far, so overlapping exclusions simply
    // combine.
    for (exclusion in outside) canvas.clipPath(exclusion, ClipOp.Difference)
    block()
    canvas.restore()
}

/**
 * Redraws strips of the painting image shifted sideways to imitate waves, clipped to each water
 * polygon minus the exclusions, then adds glints and erases the shore with the banks image.
 */
private fun DrawScope.drawWater(
    scene: CityScene,
    motion: SceneMotion,
    painting: PanelPainting,
    sky: SkyState,
    daylight: Double,
    environment: Environment,
    seconds: Double,
    cover: Cover,
) {
    if (motion.water.isEmpty()) return
    val image = painting.image
    // Row geometry depends only on scene id and panel size, so it is built once per key. The LRU
    // map keeps at most 24 keys, and access order decides which one goes first.
    val rows = synchronized(waterRows) {
        val key = "${scene.id}:${cover.w}x${cover.h}"
        waterRows.getOrPut(key) {
            // Row step in pixels is 1.5 times css rounded, but never under 2: css 1 gives 2 and
            // css 2 gives 3. It is then divided by cover.height to become a ratio.
            val step = max(2, (1.5 * cover.css).roundToInt()).toDouble() / cover.height
            // Bounds the visible part of the scene as ratios of cover.height, so the rows are only
            // built for that range.
            val visibleTop = -cover.top / cover.height
            val visibleBottom = visibleTop + cover.h / cover.height
            motion.water.indices.map { index ->
                motion.waterRows(index, step, 1.0 / cover.w, 1 / cover.height, visibleTop, visibleBottom)
            }
        }
    }
    // Exclusions are clipped out of every water polygon.
    val exclusions = motion.waterExclusions.map { it.path(cover) }
    // Caps the shift in pixels: with waterEnergy 0.5 and css 2, strength is 6, and the clamped
    // product below keeps shift within -6 to 6.
    val strength = 6 * motion.waterEnergy * cover.css
    val glow = lightStrength(sky)
    val reflectionCentre = reflectionX(sky)
    motion.water.forEachIndexed { index, water ->
        clipped(water.path(cover), exclusions) {
            for (band in rows[index]) {
                // Depth runs 0 at the polygon top to 1 at its bottom; the max guards a flat
                // polygon against division by zero.
                val depth = unit((band.middle - water.top) / max(0.001, water.bottom - water.top))
                val travel = environment.advection * motion.waterPace
                // Group and opening scale the wave field and are clamped, to 0.50–1.15 and
                // 0.55–1.25.
                val group = (0.72 + 0.18 * environment.waveGroup + 0.10 * sin(seconds * 0.16 + band.middle * 38 + index)).coerceIn(0.50, 1.15)
                val opening = (0.55 + 0.35 * environment.wind + 0.10 * environment.waveGroup).coerceIn(0.55, 1.25)
                // Several spatial frequencies produce interference between the rows.
                val field = 0.57 * sin(travel * 1.65 + band.middle * 190 + index * 1.7) +
                    0.28 * sin(travel * 0.69 - band.middle * 337 + index * 0.73) +
                    0.15 * sin(travel * 2.73 + band.middle * 743 + sin(seconds * 0.13 + index) * 0.40)
                // Deeper rows move more: weight 0.38 at the top rising to 1.0 at the bottom.
                val shift = (strength * (field * group * opening * (0.38 + 0.62 * depth)).coerceIn(-1.0, 1.0)).roundToInt()
                // Row edges are clamped to 0 through cover.h; a row left empty by the clamp is
                // skipped.
                val top = cover.py(band.top).roundToInt().coerceAtLeast(0)
                val bottom = cover.py(band.bottom).roundToInt().coerceAtMost(cover.h)
                if (bottom > top) {
                    for ((leftRatio, rightRatio) in band.spans) {
                        // Span ratios are taken over cover.w and clamped to the panel width.
                        val left = (leftRatio * cover.w).roundToInt().coerceAtLeast(0)
                        val right = (rightRatio * cover.w).roundToInt().coerceAtMost(cover.w)
                        if (right > left) {
                            // The source rectangle is in panel-local pixels and only the
                            // destination adds cover.x and shift. FilterQuality.None copies pixels
                            // unfiltered.
                            drawImage(
                                image = image,
                                srcOffset = IntOffset(left, top),
                                srcSize = IntSize(right - left, bottom - top),
                                dstOffset = IntOffset(cover.x + left + shift, top),
                                dstSize = IntSize(right - left, bottom - top),
                                filterQuality = FilterQuality.None,
                            )
                        }
                    }
                }
            }
            // Glints are drawn while the water clip is still active, so they stay within this
            // polygon minus the exclusions.
            drawGlints(motion, index, water, daylight, glow, reflectionCentre, environment, seconds, cover)
        }
    }
    // The banks image erases the moving water along the shore.
    painting.banks?.let {
        // DstOut removes layer content wherever the banks image is opaque.
        drawImage(
            image = it,
            topLeft = Offset(cover.x.toFloat(), 0f),
            blendMode = BlendMode.DstOut,
        )
    }
}

/**
 * Draws each glint of water body index as a short curved stroke whose position drifts with
 * advection and whose brightness pulses.
 */
private fun DrawScope.drawGlints(
    motion: SceneMotion,
    index: Int,
    box: Polygon,
    daylight: Double,
    glow: Double,
    bodyX: Double?,
    environment: Environment,
    seconds: Double,
    cover: Cover,
) {
    val width = box.right - box.left
    val height = box.bottom - box.top
    // Warm tint from (213, 197, 157) at night to (242, 235, 209) at full daylight.
    val warmth = Color(
        (213 + daylight * 29).roundToInt(),
        (197 + daylight * 38).roundToInt(),
        (157 + daylight * 52).roundToInt(),
    )
    // The reflected highlights are short curved strokes.
    val stroke = Stroke(width = (0.75 * cover.css).toFloat())
    // One Path is reused: reset before each glint, then rebuilt.
    val path = Path()
    motion.glints[index].forEachIndexed { glintIndex, glint ->
        val travelX = wrap(environment.advection * motion.waterPace * 0.014 *
            (0.45 + 0.55 * glint.speed) + glint.x, 1.0)
        val x = box.left + travelX * width
        val surfaceY = (glint.y + 0.008 * sin(environment.advection * 0.70 + glint.phase))
            .coerceIn(0.015, 0.985)
        val y = box.top + surfaceY * height
        val pulse = 0.64 * (0.5 + 0.5 * sin(y * 260 - environment.advection * 1.30 + index * 1.7)) +
            0.36 * (0.5 + 0.5 * sin(seconds * 2 * Math.PI / glint.period + glint.phase))
        // Gaussian falloff around the reflection centre: a glint 0.19 away gets exp(-1), about
        // 0.37, of directVisibility. A null centre gives 0.
        val body = bodyX?.let {
            val distance = (x - it) / 0.19
            Math.exp(-(distance * distance)) * environment.directVisibility
        } ?: 0.0
        // Product of pulse, light, reflection, fog, shimmer, cloud and energy factors; unit clamps
        // the result before drawing.
        val alpha = 0.245 * (0.25 + 0.75 * pulse) * (0.4 + 0.6 * glow) *
            (0.6 + 0.4 * body) * (0.28 + 0.72 * environment.fogVisibility) *
            environment.shimmer.coerceIn(0.35, 1.5) *
            (1 - environment.cloudCover * 0.25) *
            (0.15 + 0.85 * motion.waterEnergy)
        // Length is capped at 30% of the water width and grows lower on the surface, from 0.55 at
        // surfaceY 0 to 1.35 at surfaceY 1.
        val length = (min(width * 0.3, glint.length) * cover.w *
            (0.55 + surfaceY * 0.80) *
            (0.88 + 0.12 * sin(environment.advection * 0.65 + glint.phase))).toFloat()
        val px = cover.px(x)
        val py = cover.py(y)
        path.reset()
        path.moveTo(px - length / 2, py)
        // The control point bends the stroke up or down by at most 0.65 times css.
        path.quadraticTo(
            px, py + (sin(seconds * 0.9 + glintIndex) * 0.65 * cover.css).toFloat(),
            px + length / 2, py,
        )
        drawPath(path, warmth.copy(alpha = unit(alpha).toFloat()), style = stroke, blendMode = BlendMode.Screen)
    }
}

/**
 * Caches cloud bitmaps by pigment seed and night flag; entries are never removed.
 */
private val cloudCanvases = HashMap<Pair<Int, Boolean>, ImageBitmap>()

private fun cloudCanvas(seed: Int, night: Boolean): ImageBitmap = synchronized(cloudCanvases) {
    cloudCanvases.getOrPut(seed to night) {
        // Builds a 192 by 96 unpremultiplied RGBA raster from cloudPigment with a row stride of
        // 192 * 4 bytes.
        Image.makeRaster(ImageInfo(192, 96, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL), cloudPigment(seed, night), 192 * 4).toComposeImageBitmap()
    }
}

/**
 * Scrolls cloud bank bitmaps across the sky band, cross-fading between two pigments and between
 * day and night versions.
 */
private fun DrawScope.drawClouds(
    motion: SceneMotion,
    daylight: Double,
    environment: Environment,
    seconds: Double,
    cover: Cover,
) {
    val (topRatio, bottomRatio) = motion.cloudBand
    // An empty or inverted band draws nothing.
    if (bottomRatio <= topRatio) return
    val height = bottomRatio - topRatio
    // Clouds stay inside the sky band and are hidden behind the cloud exclusions.
    val sky = Path().apply {
        addRect(Rect(cover.x.toFloat(), cover.py(topRatio), (cover.x + cover.w).toFloat(), cover.py(bottomRatio)))
    }
    val obstructions = motion.cloudExclusions.map { it.path(cover) }
    clipped(sky, obstructions) {
        val sceneLight = (0.60 + 0.33 * daylight) * (1 + environment.rain * 0.35)
        motion.cloudBanks.forEachIndexed { bankIndex, bank ->
            val width = cover.w * bank.width *
                (1 + 0.018 * sin(environment.advection * 0.018 + bank.phase))
            val puffHeight = cover.height * height * bank.height /
                (1 + 0.018 * sin(environment.advection * 0.018 + bank.phase))
            // Banks wrap over a period of 1.4 panel widths plus their own width, so they leave the
            // panel fully before they reappear.
            val wrapWidth = cover.w * 1.4 + width
            val speed = 8.8 * cover.css * (0.48 + bank.depth * 0.70) * bank.speed
            // Adding width before wrap and subtracting it after lets a bank start partly off the
            // left edge.
            val left = wrap(bank.offset * cover.w + width + environment.advection * speed, wrapWidth) - width
            val top = cover.top + (topRatio + height * bank.elevation) * cover.height +
                sin(seconds * 0.026 + bank.phase) * 2.4 * cover.css
            val gusting = 1 + environment.gust * 0.035
            val alpha = sceneLight * (0.45 + bank.depth * 0.38) *
                (0.65 + environment.cloudCover * 0.55) * gusting
            val blend = smooth(0.5 + 0.5 * sin(seconds * (0.009 + bankIndex * 0.0017) + bank.phase))
            val size = IntSize(width.roundToInt(), puffHeight.roundToInt())
            // Cross-fades the bank's pigment into the next one, which wraps modulo pigments.size;
            // the weights 1 - blend and blend sum to one.
            for ((variant, pigment) in listOf(0 to bankIndex, 1 to (bankIndex + 1) % motion.pigments.size)) {
                val opacity = alpha * if (variant == 1) blend else 1 - blend
                // Day and night bitmaps share weights daylight and 1 - daylight; a zero weight
                // skips its bitmap, so at daylight 1 only the day one is drawn.
                for ((night, weight) in listOf(false to daylight, true to 1 - daylight)) {
                    if (weight <= 0.0) continue
                    val canvas = cloudCanvas(motion.pigments[pigment], night)
                    // Tries the bank at three positions a wrap period apart so the seam stays
                    // covered; copies wholly outside 0 to cover.w are skipped.
                    for (offset in listOf(-wrapWidth, 0.0, wrapWidth)) {
                        val bankLeft = left + offset
                        if (bankLeft + width < 0.0 || bankLeft > cover.w) continue
                        withTransform({ translate((cover.x + bankLeft).toFloat(), top.toFloat()) }) {
                            drawImage(canvas, dstSize = size, alpha = unit(opacity * weight).toFloat(), filterQuality = FilterQuality.Medium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a soft elliptical mist patch inside each mist polygon, swaying sideways and breathing in
 * opacity.
 */
private fun DrawScope.drawMist(
    motion: SceneMotion,
    daylight: Double,
    environment: Environment,
    seconds: Double,
    cover: Cover,
) {
    val mist = Color(221, 227, 224)
    motion.mist.forEachIndexed { index, box ->
        val left = box.left
        val top = box.top
        val right = box.right
        val bottom = box.bottom
        val cx = cover.px((left + right) / 2)
        val cy = cover.py((top + bottom) / 2)
        val rx = max(1.0, (right - left) * cover.w * 0.65).toFloat()
        val ry = max(1.0, (bottom - top) * cover.height * 0.55).toFloat()
        // Slow horizontal sway of each mist patch.
        val drift = (sin(environment.advection * 2 * Math.PI / 29 + index * 2) *
            28 * cover.css * (0.8 + environment.wind * 0.2)).toFloat()
        // Breathing opacity, slightly stronger in daylight.
        val fog = 2.5 * (0.026 + daylight * 0.014) *
            (0.72 + 0.28 * sin(seconds * 2 * Math.PI / 23 + index))
        // Peak fog alpha ranges from 0.0286–0.065 at night to 0.044–0.1 at full daylight.
        clipped(box.path(cover), emptyList()) {
            withTransform({
                translate(cx + drift, cy)
                scale(rx, ry, pivot = Offset.Zero)
            }) {
                // Draw a radial gradient in a local [-1, 1]^2 square, then let
                // the transform stretch it into an ellipse.
                drawRect(
                    Brush.radialGradient(
                        0f to mist.copy(alpha = fog.toFloat()),
                        1f to mist.copy(alpha = 0f),
                        center = Offset.Zero,
                        radius = 1f,
                    ),
                    topLeft = Offset(-1f, -1f),
                    size = Size(2f, 2f),
                )
            }
        }
    }
}

/**
 * Adds a glowing disc for each window light, faded in with darkness and grouped so each region is
 * clipped once.
 */
private fun DrawScope.drawLights(
    motion: SceneMotion,
    lights: List<WindowLight>,
    daylight: Double,
    seconds: Double,
    cover: Cover,
) {
    // Lights stay off unless darkness exceeds 0.001 and at least one light is given.
    val darkness = smooth(1 - daylight)
    if (darkness <= 0.001 || lights.isEmpty()) return
    val size = (1.875 * cover.css).toFloat()
    // Each region's lights are clipped to lightRegions at that region's index.
    for ((regionIndex, regionLights) in lights.groupBy { it.region }) {
        clipped(motion.lightRegions[regionIndex].path(cover), emptyList()) {
            for (light in regionLights) {
                // Alpha is 0.035 plus 0.34 times activity, scaled by darkness, so an idle light
                // still shows faintly.
                val alpha = ((0.035 + light.activity(seconds) * 0.34) * darkness).toFloat()
                val glow = Color(light.r, light.g, light.b)
                val centre = Offset(cover.px(light.x), cover.py(light.y))
                drawCircle(
                    Brush.radialGradient(
                        0f to glow.copy(alpha = alpha),
                        0.4f to glow.copy(alpha = alpha * 0.52f),
                        1f to glow.copy(alpha = 0f),
                        center = centre,
                        radius = size,
                    ),
                    radius = size,
                    center = centre, blendMode = BlendMode.Screen,
                )
            }
        }
    }
}
