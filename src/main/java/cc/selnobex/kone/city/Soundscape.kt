package cc.selnobex.kone.city

import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.random.Random

/**
 * The city's ambient sound, synthesised sample by sample: wind (filtered noise that gusts), rain
 * (bright hiss with drips) and water (slow swells of low noise). Each voice glides toward the
 * level the followed [Mix] asks for, so changes never click.
 */
class Soundscape {
    /** What to sound: wind as the weather gives it (1 is a plain day), rain 0..1, and the scene's
     *  water type ("land" for none). */
    class Mix(val wind: Double, val rain: Double, val water: String)

    val rate = 44_100
    /** Seconds of sound rendered so far. */
    var time = 0.0
        private set
    /** True once every voice has faded out. */
    val silent: Boolean get() = wind + rain + water < 1e-4

    private var wind = 0.0
    private var rain = 0.0
    private var water = 0.0
    private var windTarget = 0.0
    private var rainTarget = 0.0
    private var waterTarget = 0.0
    private val noise = Random(0x50a9d)
    private var windLow = 0.0
    private var rainLow = 0.0
    private var waterLow = 0.0
    private var waterLower = 0.0
    private var drip = 0.0
    // Voices reach about 63% of a new level in 1.2 seconds.
    private val glide = 1 - exp(-1.0 / (1.2 * rate))

    /** Follows a new mix; null fades everything out. */
    fun follow(mix: Mix?) {
        windTarget = unit((mix?.wind ?: 0.0) / 2)
        rainTarget = unit(mix?.rain ?: 0.0)
        waterTarget = if (mix == null) 0.0 else WATER[mix.water.lowercase()] ?: 0.3
    }

    /** Fills [out] with the next samples, each within -1..1. */
    fun render(out: FloatArray) {
        for (i in out.indices) {
            wind += (windTarget - wind) * glide
            rain += (rainTarget - rain) * glide
            water += (waterTarget - water) * glide
            // Gusts open and close the wind's filter and swell its level.
            val gust = 0.5 + 0.3 * sin(time * 0.37) + 0.2 * sin(time * 1.13 + 1.7)
            windLow += (noise.nextDouble(-1.0, 1.0) - windLow) * (0.006 + 0.02 * gust)
            val windVoice = windLow * wind * (0.5 + 0.5 * gust) * 9
            // Rain: the noise above a low-pass (a hiss), plus drips that ring and decay.
            val white = noise.nextDouble(-1.0, 1.0)
            rainLow += (white - rainLow) * 0.08
            if (noise.nextDouble() < rain * 0.0015) drip = 0.6 + noise.nextDouble() * 0.4
            drip *= 0.996
            val rainVoice = ((white - rainLow) * 0.22 + drip * sin(time * 2_600) * 0.12) * rain
            // Water: twice low-passed noise, swelling every seven seconds or so.
            waterLow += (noise.nextDouble(-1.0, 1.0) - waterLow) * 0.01
            waterLower += (waterLow - waterLower) * 0.05
            val swell = 0.35 + 0.65 * sin(time * 0.9).let { it * it }
            val waterVoice = waterLower * water * swell * 14
            out[i] = tanh(windVoice + rainVoice + waterVoice).toFloat()
            time += 1.0 / rate
        }
    }

    private companion object {
        /** How loud each kind of water sounds. */
        val WATER = mapOf(
            "sea" to 1.0, "ocean" to 1.0, "coast" to 1.0, "bay" to 0.9, "strait" to 0.9,
            "harbour" to 0.6, "harbor" to 0.6, "estuary" to 0.6, "river" to 0.5, "lagoon" to 0.4,
            "lake" to 0.35, "canal" to 0.25, "marina" to 0.25, "pool" to 0.15, "pond" to 0.15, "land" to 0.0,
        )
    }
}
