package cc.selnobex.kone.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.drawscope.withTransform
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.city.Body
import cc.selnobex.kone.city.Cities
import cc.selnobex.kone.city.CityAir
import cc.selnobex.kone.city.CityGallery
import cc.selnobex.kone.city.CityScene
import cc.selnobex.kone.city.CityWeather
import cc.selnobex.kone.city.Sky
import cc.selnobex.kone.city.Soundscape
import cc.selnobex.kone.city.WeatherProfile
import cc.selnobex.kone.city.bodyShows
import cc.selnobex.kone.city.smooth
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The ambient sound engine, if one is provided. */
val LocalAmbient: ProvidableCompositionLocal<Ambient?> = compositionLocalOf { null }

/**
 * The city handscroll: the scenes picked for a country and date, walked as one
 * horizontal strip. Each panel is painted from its photograph; sky, weather,
 * motion and the sun or moon are drawn live on top. With no scenes the plain
 * handscroll is shown instead.
 */
@Composable
fun CityScroll(country: String?, modifier: Modifier = Modifier, moving: Boolean = true, at: java.time.Instant? = null,
               weather: Map<String, WeatherProfile>? = null) {
    val now = at ?: Instant.now()
    // The scenes are picked per local date.
    val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
    val scenes = remember(country, today) { Cities.pick(country, today) }
    if (scenes.isEmpty()) { Handscroll(modifier, moving); return }
    var paintings by remember(scenes) { mutableStateOf(CityGallery.ready(scenes)) }
    // The fade starts at full when the gallery already had the paintings, so cached scenes show at
    // once.
    val fade = remember(scenes) { Animatable(if (paintings != null) 1f else 0f) }
    // Load the paintings when the gallery doesn't have them ready, then fade the strip in.
    LaunchedEffect(scenes) {
        if (paintings == null) {
            paintings = CityGallery.load(scenes)
            fade.animateTo(1f, animationSpec = tween(900))
        }
    }
    // Sky state per scene; refreshed from the wall clock every 30 s while live.
    var skies by remember(scenes, at) { mutableStateOf(scenes.map { Sky.at(it, (at ?: Instant.now()).toEpochMilli()) }) }
    if (at == null && moving) LaunchedEffect(scenes) {
        while (true) { skies = scenes.map { Sky.at(it, System.currentTimeMillis()) }; delay(30_000) }
    }
    // Live weather, fetched off the main thread every minute, unless weather was
    // given or the moment is frozen.
    var live by remember(scenes) { mutableStateOf(weather ?: emptyMap()) }
    if (weather == null && at == null && moving) LaunchedEffect(scenes) {
        // The fetch runs on the IO dispatcher, and each result replaces the whole map.
        while (true) { live = withContext(Dispatchers.IO) { CityWeather.current(scenes) }; delay(60_000) }
    }
    // One weather clock per scene.
    val airs = remember(scenes) { scenes.map { CityAir(it.id) } }
    // The panel nearest the screen centre decides which scene the ambience follows.
    val focused = remember(scenes) { intArrayOf(0) }
    val ambient = LocalAmbient.current
    if (ambient != null) {
        LaunchedEffect(ambient, scenes) {
            while (true) {
                // The index is clamped so it can never point past the scene list.
                val scene = scenes[focused[0].coerceIn(scenes.indices)]
                val wx = live[scene.cityId]
                // With no live weather this falls back to wind 1.0 and no rain, and to "land" when
                // the scene has no water type.
                ambient.mix = Soundscape.Mix(wx?.wind ?: 1.0, wx?.rain ?: 0.0, scene.waterType ?: "land")
                delay(1_000)
            }
        }
        // Clears the mix when this leaves composition or the engine changes, so the sound stops
        // following a scroll that is gone.
        DisposableEffect(ambient) { onDispose { ambient.mix = null } }
    }
    // In software rendering the clock ticks slowly and the live layers are skipped.
    val software = LocalSoftware.current
    // Otherwise the measured frame cost sets the clock rate.
    val cost = remember { FrameCost() }
    val clock = rememberClock(moving) { if (software) 4 else cost.perSecond(30, 12) }
    // Panels are painted lazily the first time they're drawn.
    val loaded = paintings ?: return
    // Keyed on the loaded paintings, so a new load drops every cached panel.
    val frames = remember(loaded) { arrayOfNulls<PanelPainting>(scenes.size) }
    Canvas(modifier.fillMaxSize()) {
        val cycle = System.nanoTime()
        val t = clock.value.toDouble()
        var best = -1.0
        drawStrip(scenes.size, panAt(t), fade.value, true) { i, left, w, h ->
            val scene = scenes[i]
            val sky = skies[i]
            // Reuse the panel while it still fits the size and daylight.
            var frame = frames[i]?.takeIf { it.fits(w, h, sky.daylight) }
            if (frame == null) {
                // Repaint, keeping the previous banks when the size is unchanged.
                val prior = frames[i]?.takeIf { it.image.width == w && it.image.height == h }?.banks
                frame = PanelPainting.make(scene, loaded[i], sky.daylight, w, h, prior).also { frames[i] = it }
            }
            drawImage(frame.image, Offset(left.toFloat(), 0f))
            // This scene's weather clock at the current time.
            val air = airs[i].at(t, live[scene.cityId])
            // How centred the panel is: 1 in the middle, easing to 0 toward the edges.
            val panelCenter = left + w / 2f
            // d is 0.4 when the panel centre sits 0.295 w from the screen centre and 0.6 at 0.443
            // w, the range over which [alive] eases from 1 to 0.
            val d = abs(panelCenter - center.x) / (w * 0.73821986f)
            val alive = 1 - smooth(0.4, 0.6, d.toDouble())
            // The most centred panel drives the ambience.
            if (alive > best) { best = alive; focused[0] = i }
            if (!software) {
                drawMotion(scene, frame, loaded[i].lights, sky, air, t, left, w, h)
                drawMarine(scene, sky, air, t, left, w, h)
                drawLighting(scene, loaded[i], sky, air, alive, left, w, h)
            }
            if (alive > 0.0) {
                sky.body?.let { drawBody(scene, it, left.toFloat(), w.toFloat(), h.toFloat(),
                    (alive * bodyShows(air.weather, sky.daylight < 0.5, air.fogVisibility)).toFloat()) }
            }
            if (!software) {
                drawLife(scene, frame, sky.daylight, air, t, left, w, h)
                air.weather?.let { drawWeather(scene, sky, it, air, t, left, w, h) }
            }
        }
        // Only the drawing time of the strip is recorded, and it sets the clock rate.
        cost.add(System.nanoTime() - cycle)
    }
}

private fun pxOf(left: Float, w: Float, x: Double) = left + (x * w).toFloat()
/**
 * Maps a scene y through its crop: with crop top 0.2 and height 0.5, y = 0.45 lands at 0.5 h.
 */
private fun pyOf(scene: CityScene, h: Float, y: Double) = ((y - scene.crop.top) / scene.crop.height * h).toFloat()

/**
 * The sun or moon, clipped to the scene's open sky (minus its exclusions) and
 * faded by [alive].
 */
private fun DrawScope.drawBody(scene: CityScene, body: Body,
                               left: Float, w: Float, h: Float, alive: Float) {
    val sky = scene.skySafe
    val mask = Path().apply {
        fillType = PathFillType.EvenOdd   // exclusions punch holes in the sky area
        addRect(Rect(pxOf(left, w, sky.left), pyOf(scene, h, sky.top),
                     pxOf(left, w, sky.right), pyOf(scene, h, sky.bottom)))
        scene.skyExclusions.forEach {
            addRect(Rect(pxOf(left, w, it.left), pyOf(scene, h, it.top),
                         pxOf(left, w, it.right), pyOf(scene, h, it.bottom)))
        }
    }
    val center = Offset(pxOf(left, w, body.x), pyOf(scene, h, body.y))
    // The radius is a fraction of the panel width, not its height.
    val r = (body.radius * w).toFloat()
    withTransform({ clipRect(pxOf(left, w, sky.left), pyOf(scene, h, sky.top),
                             pxOf(left, w, sky.right), pyOf(scene, h, sky.bottom)) }) {
        withTransform({ clipPath(mask) }) {
            // Fade the body and its glow together through one layer.
            val fadeAll = alive < 1f
            // A layer applies [alive] once to the body and its glow together, so their overlap
            // isn't faded twice; its bounds match the sun's 3.4r glow, which also covers the
            // moon's 3r. The layer is skipped at full strength.
            if (fadeAll) drawContext.canvas.saveLayer(
                androidx.compose.ui.geometry.Rect(center, 3.4f * r),
                Paint().apply { alpha = alive })
            if (body.moon) {
                drawMoon(center, r, body.illumination.toFloat(), body.tilt.toFloat())
            } else {
                drawSun(center, r)
            }
            // This must stay under the same condition as saveLayer so the save and restore stay
            // paired.
            if (fadeAll) drawContext.canvas.restore()
        }
    }
}

private fun DrawScope.drawSun(center: Offset, r: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to Color(230, 186, 125, 33),
            0.29411763f to Color(230, 186, 125, 33),
            1.0f to Color(230, 186, 125, 0),
            center = center, radius = 3.4f * r
        ),
        center = center, radius = 3.4f * r)
    // A faint rim of haze, then the disc.
    for (pad in 4 downTo 1) {
        // Each ring adds 0.025 alpha, and rings nearer the disc overlap more, so the haze thickens
        // toward the rim.
        drawCircle(Color(0xFFC7A47B).copy(alpha = 0.025f), radius = r * (1 + pad * 0.022f),
                   center = center)
    }
    drawCircle(Color(0xFFDAA966).copy(alpha = 0.88f), radius = r, center = center)
}

/**
 * The moon: a faint glow, a pale disc, its lit part built from the phase
 * (a half circle closed by an elliptical terminator), and a few grey maria
 * inside the lit part.
 */
private fun DrawScope.drawMoon(center: Offset, r: Float, illum: Float, tilt: Float) {
    // Glow, scaled by the illumination.
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to Color(0xFFC7D8E0).copy(alpha = 0.12f * illum),
            0.33333334f to Color(0xFFC7D8E0).copy(alpha = 0.12f * illum),
            1.0f to Color(0xFFC7D8E0).copy(alpha = 0.0f),
            center = center, radius = 3.0f * r),
        center = center, radius = 3.0f * r)
    withTransform({
        translate(center.x, center.y)
        // Translating first makes the tilt pivot on the moon's centre; the shapes below are drawn
        // around the origin.
        rotateRad(tilt, pivot = Offset.Zero)
    }) {
        // The unlit disc itself, barely there.
        drawCircle(Color(0xFFADBFCC).copy(alpha = 0.035f), radius = r, center = Offset.Zero)
        // The lit part: the right limb top to bottom...
        val n = 160
        val lit = Path()
        for (i in 0..n) {
            val y = -1f + 2f * i / n
            // Rounding can push 1 − y² slightly below zero at the poles, and the square root of a
            // negative gives NaN.
            val x = sqrt((1f - y * y).coerceAtLeast(0f))
            if (i == 0) lit.moveTo(x * r, y * r) else lit.lineTo(x * r, y * r)
        }
        // ...then back up along the terminator, an ellipse whose width follows the phase.
        for (i in n downTo 0) {
            val y = -1f + 2f * i / n
            // The terminator runs from x = +r (illum 0, which closes the shape onto the limb and
            // leaves nothing lit) through x = 0 (illum 0.5, a half disc) to x = −r (illum 1, the
            // full disc); at 0.75 it bulges to −0.5r.
            val x = -(2 * illum.coerceIn(0f, 1f) - 1) *
                    sqrt((1f - y * y).coerceAtLeast(0f))
            lit.lineTo(x * r, y * r)
        }
        lit.close()
        drawPath(lit, Color(0xFFDAE3E0).copy(alpha = 0.84f))
        withTransform({ clipPath(lit) }) {
            // The maria, visible in the lit part only.
            listOf(0.25f to -0.30f, -0.20f to 0.10f, 0.40f to 0.35f, -0.30f to -0.50f)
                .zip(listOf(0.19f, 0.27f, 0.14f, 0.11f))
                .forEach { (p, mr) ->
                    drawCircle(Color(0xFF6C808C).copy(alpha = 0.055f),
                               radius = mr * r, center = Offset(p.first * r, p.second * r))
                }
        }
    }
}
