/*
 * Stateless lighting helpers built on a ranged smooth step. moonReflection gates a moon-on-water
 * term on sky and water state. bodyShows scores how visible a sky body is through weather and fog.
 * facadeMask derives a white RGBA alpha mask from an image's brightness and edges.
 */
package cc.selnobex.kone.city

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.ranges.coerceIn

/**
 * Rescales value so that from maps to 0 and to maps to 1, then passes it to the one-argument
 * smooth. The two bounds must differ, or the division is by zero.
 */
fun smooth(from: Double, to: Double, value: Double): Double = smooth((value - from) / (to - from))

/**
 * Returns zero unless the body is the moon, there is water and sunAltitude is below -6. Otherwise
 * the product is scaled by 0.075.
 */
fun moonReflection(sky: SkyState, motion: SceneMotion): Double =
    if (sky.body?.moon != true || motion.water.isEmpty() || sky.sunAltitude >= -6) 0.0
    else (1 - sky.daylight) * unit(sky.moonLit) * smooth(0.0, 14.0, sky.moonAltitude) * 0.075

fun bodyShows(weather: WeatherProfile?, night: Boolean, fogVisibility: Double): Double {
    if (weather == null) return 1.0
    // With cloudCover 0.5 and nothing else, direct = 1 - 0.44 = 0.56. The result is floored at
    // 0.02.
    val direct = max(0.02, 1 - weather.cloudCover * 0.88 - weather.rain * 0.4 - weather.fog * 0.25 -
        weather.snow * 0.2)
    // By day, 0.56^0.5 ≈ 0.75, which beats the 0.48 floor. By night, 0.56^0.35 ≈ 0.82 against a
    // floor of 0.62. Either result is then scaled by fogVisibility.
    return max(if (night) 0.62 else 0.48, direct.pow(if (night) 0.35 else 0.5)) * fogVisibility
}

fun facadeMask(rgba: ByteArray, width: Int, height: Int): ByteArray {
    fun luminance(x: Int, y: Int): Double {
        // Only x is clamped, so the x±2 probes repeat edge pixels; y must already be in range.
        val clamped = x.coerceIn(0, width - 1)
        val i = (y * width + clamped) * 4
        return (0.2126 * (rgba[i].toInt() and 255) + 0.7152 * (rgba[i + 1].toInt() and 255) +
            0.0722 * (rgba[i + 2].toInt() and 255)) / 255
    }
    val out = ByteArray(width * height * 4)
    for (y in 0 until height) {
        // Nonzero only for rows between about 28% and 67% of the height. Other rows stay fully
        // transparent because the new array starts zeroed.
        val verticalRoof = smooth(0.282, 0.324, (y + 0.5) / height) *
            (1 - smooth(0.610, 0.670, (y + 0.5) / height))
        if (verticalRoof == 0.0) continue
        for (x in 0 until width) {
            val brightness = luminance(x, y)
            // Favors mid brightness and fades out near-white pixels.
            val wall = smooth(0.28, 0.54, brightness) * (1 - smooth(0.90, 0.985, brightness))
            val detail = smooth(0.006, 0.055, abs(luminance(x + 2, y) - luminance(x - 2, y)))
            val i = (y * width + x) * 4
            out[i] = 255.toByte()
            out[i + 1] = 255.toByte()
            out[i + 2] = 255.toByte()
            // An alpha above 127 becomes a negative signed byte but keeps its 0–255 bit pattern.
            out[i + 3] = jsRound(255 * verticalRoof * wall * detail).toByte()
        }
    }
    return out
}
