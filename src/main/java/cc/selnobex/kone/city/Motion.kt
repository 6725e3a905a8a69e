/*
 * Provides math helpers and seeded procedural generation for an animated city scene: light
 * strength that follows the sky, a cloud texture returned as RGBA bytes, and window lights picked
 * from a scene image. cloudPigment builds its alpha from Gaussian lobes, subtracted holes and
 * value noise from cloudNoise and cloudLattice. windowLights scans each light region for warm
 * pixels brighter than their surroundings and keeps up to ten spaced-out ones per region. It gives
 * each light a seed and timing values, which WindowLight.activity turns into a brightness level
 * over time.
 */
package cc.selnobex.kone.city

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

const val TAU = Math.PI * 2

fun unit(value: Double): Double = value.coerceIn(0.0, 1.0)
@JvmName("unitOf") fun Double.unit(): Double = unit(this)

fun smooth(value: Double): Double {
    val t = unit(value)
    // Smoothstep curve with zero slope at both ends; for example, 0.25 gives 0.15625.
    return t * t * (3 - 2 * t)
}

/**
 * Kotlin's % keeps the dividend's sign, so the extra add and second % wrap negative input too,
 * e.g. wrap(-1, 4) = 3.
 */
fun wrap(value: Double, span: Double): Double = ((value % span) + span) % span

/**
 * Blends a night term from moonlight (at least 0.35) with a day term from the sine of the sun
 * altitude in degrees (clamped to 0.12..1) by daylight; at daylight 1 and 30° it gives 0.25 + 0.5
 * × 0.8 = 0.65.
 */
fun lightStrength(sky: SkyState): Double =
    (0.35 + sky.moonLit * 0.65).coerceIn(0.35, 1.0) * (1 - sky.daylight) +
        (0.25 + sin(sky.sunAltitude * Math.PI / 180) * 0.8).coerceIn(0.12, 1.0) * sky.daylight

/**
 * Yields the body's x only if a moon is up at night (daylight ≤ 0.5) or a non-moon by day;
 * otherwise null.
 */
fun reflectionX(sky: SkyState): Double? =
    sky.body?.takeIf { it.moon == (sky.daylight <= 0.5) }?.x?.coerceIn(-0.2, 1.2)

/**
 * Rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
 */
fun jsRound(value: Double): Int = floor(value + 0.5).toInt()
@JvmName("jsRoundOf") fun Double.jsRound(): Int = jsRound(this)

// Integer hash of a lattice cell, mapped to [0, 1].
private fun cloudLattice(seed: Int, x: Int, y: Int): Double {
    // The Int products wrap on overflow, and the xor-shifts fold high bits down before the
    // unsigned value is divided by 2^32 - 1.
    var z = x * 374761393 + y * 668265263 + seed * 1447
    z = (z xor (z ushr 13)) * 1274126177
    return (z xor (z ushr 16)).toUInt().toDouble() / 4294967295.0
}

// Smoothly interpolated value noise over the hashed lattice.
private fun cloudNoise(seed: Int, x: Double, y: Double): Double {
    // Blends the four corner hashes with smoothstep weights, so the noise stays continuous across
    // cell edges.
    val x0 = floor(x).toInt()
    val y0 = floor(y).toInt()
    val tx = smooth(x - x0)
    val ty = smooth(y - y0)
    val a = cloudLattice(seed, x0, y0)
    val b = cloudLattice(seed, x0 + 1, y0)
    val c = cloudLattice(seed, x0, y0 + 1)
    val d = cloudLattice(seed, x0 + 1, y0 + 1)
    return (a + (b - a) * tx) * (1 - ty) + (c + (d - c) * tx) * ty
}

/**
 * Returns a 192×96 RGBA buffer in one flat colour, with the cloud shape held only in alpha; the
 * same seed and night flag give the same bytes.
 */
fun cloudPigment(seed: Int, night: Boolean): ByteArray {
    val width = 192
    val height = 96
    val random = Seeds.Random(seed)
    val color = if (night) intArrayOf(0x79, 0x80, 0x84) else intArrayOf(0xb7, 0xb5, 0xae)
    class Lobe(val x: Double, val y: Double, val rx: Double, val ry: Double, val strength: Double)
    // Uses 4 + seed % 4 lobes spread across x from about 0.17 to 0.86 with jitter; seed 5 gives 5
    // lobes spaced 0.1725 apart.
    val lobes = List(4 + seed % 4) { index ->
        val count = 4 + seed % 4
        Lobe(
            0.17 + index * (0.69 / (count - 1)) + (random.next() - 0.5) * 0.09,
            0.39 + (random.next() - 0.5) * 0.2,
            0.095 + random.next() * 0.065,
            0.13 + random.next() * 0.13,
            0.65 + random.next() * 0.5,
        )
    }

    class Hole(val x: Double, val y: Double, val rx: Double, val ry: Double)
    // Holes draw from the same random stream after the lobes, so changing the order of draws
    // changes every cloud for a given seed.
    val holes = List(1 + seed % 3) {
        Hole(0.3 + random.next() * 0.4, 0.4 + random.next() * 0.2, 0.045 + random.next() * 0.03, 0.06 + random.next() * 0.05)
    }

    val pixels = ByteArray(width * height * 4)
    for (py in 0 until height) for (px in 0 until width) {
        val x = px.toDouble() / width
        val y = py.toDouble() / height
        // Low-frequency noise shifts y before the lobe test, which bends the lobe outlines.
        val warp = (cloudNoise(seed, x * 4 + 2, y * 4 + 9) - 0.5) * 0.11
        var mass = 0.0
        for (lobe in lobes) {
            val dx = (x - lobe.x) / lobe.rx
            val dy = (y + warp - lobe.y) / lobe.ry
            // Lobes combine by max rather than sum, so overlapping lobes never exceed the
            // strongest lobe's strength.
            mass = max(mass, exp(-(dx * dx + dy * dy) * 1.35) * lobe.strength)
        }
        var openings = 0.0
        for (hole in holes) {
            val dx = (x - hole.x) / hole.rx
            val dy = (y - hole.y) / hole.ry
            openings += exp(-(dx * dx + dy * dy) * 1.8) * 0.65
        }
        val coarse = cloudNoise(seed, x * 11 + 7, y * 7 + 3)
        val fine = cloudNoise(seed, x * 35 + 5, y * 23 + 17)
        // Mass 0.8 with neutral noise and no hole gives (0.8 - 0.19) / 0.68 ≈ 0.897.
        val density = unit((mass + (coarse - 0.5) * 0.47 + (fine - 0.5) * 0.12 - openings - 0.19) / 0.68)
        // Fades alpha to zero over the outer 10% on each side, the top 12% and the bottom 18%.
        val edge = smooth(unit(x / 0.1)) * smooth(unit((1 - x) / 0.1)) *
            smooth(unit(y / 0.12)) * smooth(unit((1 - y) / 0.18))
        // Night clouds reach a lower opacity cap (0.27) than day clouds (0.38).
        val alpha = smooth(density) * (0.25 + coarse * 0.75) * edge * if (night) 0.27 else 0.38
        val offset = (py * width + px) * 4
        pixels[offset] = color[0].toByte()
        pixels[offset + 1] = color[1].toByte()
        pixels[offset + 2] = color[2].toByte()
        // toByte keeps the low 8 bits, so alphas above 127 are stored as negative bytes; readers
        // mask with 0xff.
        pixels[offset + 3] = jsRound(alpha * 255).toByte()
    }
    return pixels
}

private fun windowChannel(rgba: ByteArray, offset: Int) = rgba[offset].toInt() and 0xff

private fun windowLuminance(width: Int, height: Int, rgba: ByteArray, x: Int, y: Int): Double {
    // Clamping makes neighbour samples past the image edge reuse border pixels.
    val px = x.coerceIn(0, width - 1)
    val py = y.coerceIn(0, height - 1)
    val offset = (py * width + px) * 4
    return windowChannel(rgba, offset) * 0.3 + windowChannel(rgba, offset + 1) * 0.59 + windowChannel(rgba, offset + 2) * 0.11
}

private fun activityLevel(light: WindowLight, step: Int): Double {
    val roll = Seeds.unitHash(light.seed, step)
    // A roll below 0.12 gives the dim level 0.12; otherwise a roll of 0.5 gives 0.71.
    return if (roll < 0.12) 0.12 else 0.42 + roll * 0.58
}

fun WindowLight.activity(seconds: Double): Double {
    if (!variable) return 0.68 + Seeds.unitHash(seed, 5) * 0.16
    val local = seconds + offset
    // The light holds one step's level, then eases toward the next during the last `transition`
    // seconds of the period; with period 60, transition 10 and inCycle 55, the weight is
    // smooth(0.5) = 0.5.
    val cycle = Math.floor(local / period).toInt()
    val inCycle = wrap(local, period)
    val from = activityLevel(this, cycle)
    val to = activityLevel(this, cycle + 1)
    return from + (to - from) * smooth((inCycle - period + transition) / transition)
}

fun windowLights(sceneId: String, motion: SceneMotion, rgba: ByteArray, width: Int, height: Int): List<WindowLight> {
    val lights = mutableListOf<WindowLight>()
    motion.lightRegions.forEachIndexed { region, polygon ->
        class Candidate(val x: Double, val y: Double, val r: Int, val g: Int, val b: Int, val score: Double)
        val candidates = mutableListOf<Candidate>()
        // Scans only the region's bounding box in pixels; points outside the polygon or inside
        // water are skipped.
        for (y in ceil(polygon.top * height).toInt() until floor(polygon.bottom * height).toInt()) {
            for (x in ceil(polygon.left * width).toInt() until floor(polygon.right * width).toInt()) {
                if (x !in 0 until width || y !in 0 until height) continue
                val point = Point((x + 0.5) / width, (y + 0.5) / height)
                if (!polygon.contains(point) || motion.water.any { it.contains(point) }) continue
                val offset = (y * width + x) * 4
                val red = windowChannel(rgba, offset)
                val green = windowChannel(rgba, offset + 1)
                val blue = windowChannel(rgba, offset + 2)
                // Keeps only warm, bright pixels: enough red and green, both clearly above blue,
                // and green not far above red.
                if (red < 112 || green < 84 || red < blue * 1.18 || green < blue * 1.04 || green > red * 1.1) continue
                val background = (
                    windowLuminance(width, height, rgba, x - 3, y) + windowLuminance(width, height, rgba, x + 3, y) +
                        windowLuminance(width, height, rgba, x, y - 3) + windowLuminance(width, height, rgba, x, y + 3)
                    ) * 0.25
                // Requires the pixel to be at least 12 luma brighter than the mean of four samples
                // 3 pixels away, which marks a small bright spot.
                if (windowLuminance(width, height, rgba, x, y) - background < 12) continue
                candidates += Candidate(point.x, point.y, red, green, blue, red + green - blue * 0.7)
            }
        }
        val chosen = mutableListOf<WindowLight>()
        // Greedy pick: the highest score goes first, and a candidate is accepted only if it is at
        // least 3.8 pixels from every light already chosen in this region.
        for (candidate in candidates.sortedByDescending { it.score }) {
            if (chosen.all { light -> hypot((light.x - candidate.x) * width, (light.y - candidate.y) * height) >= 3.8 }) {
                // The seed depends only on the scene id and the rounded pixel position, so the
                // same window keeps the same timing.
                val seed = Seeds.of("${sceneId}:${jsRound(candidate.x * width)}:${jsRound(candidate.y * height)}")
                chosen += WindowLight(
                    candidate.x,
                    candidate.y,
                    candidate.r,
                    candidate.g,
                    candidate.b,
                    region,
                    seed,
                    54 + Seeds.unitHash(seed, 1) * 104,
                    9 + Seeds.unitHash(seed, 2) * 13,
                    Seeds.unitHash(seed, 3) * 158,
                    Seeds.unitHash(seed, 4) < 0.28,
                )
            }
            if (chosen.size == 10) break
        }
        lights += chosen
    }
    return lights
}
