/*
 * Turns a SkyState's sun altitude into light strength, warmth and an in-frame flag, and all three
 * are zero or false when the altitude is not above zero.
 */
package cc.selnobex.kone.city

import kotlin.math.PI
import kotlin.math.sin

/** Sunlight derived from [SkyState]'s sun altitude. */
class Sunlight(
    val strength: Double,
    val warm: Double,
    val inFrame: Boolean,
) {
    companion object {
        fun of(sky: SkyState): Sunlight {
            val altitude = sky.sunAltitude
            val sunUp = altitude > 0
            // The sine term ranges from 0.44 at the horizon to 1 at 90 degrees; at 30 degrees it
            // gives 0.44 + 0.56 × 0.5 = 0.72.
            val strength = when {
                !sunUp -> 0.0
                else -> sky.daylight * smooth(0.0, 4.0, altitude) *
                        (0.44 + 0.56 * sin(altitude.coerceIn(0.0, 90.0) * PI / 180))
            }
            val warm = if (sunUp) 1 - smooth(8.0, 48.0, altitude) else 0.0
            return Sunlight(strength, warm, sunUp && sky.body?.moon == false)
        }
    }
}
