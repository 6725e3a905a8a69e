package cc.selnobex.kone.city

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * The sky over a scene at one moment: how much daylight there is, where the sun and moon stand
 * (altitudes and azimuth in degrees), how much of the moon is lit, and the body placed in the
 * scene's frame, or null when neither stands in view.
 */
class SkyState(
    val daylight: Double,
    val body: Body?,
    val sunAltitude: Double,
    val sunAzimuth: Double,
    val moonAltitude: Double,
    val moonLit: Double,
)

/** Sun and moon for a scene's place, from low-precision ephemerides (good to about a degree). */
object Sky {
    private const val RAD = PI / 180

    fun at(scene: CityScene, epochMillis: Long): SkyState {
        val d = epochMillis / 86_400_000.0 + 2440587.5 - 2451545.0
        val obliquity = (23.439 - 0.00000036 * d) * RAD
        // The sun's ecliptic longitude.
        val g = (357.529 + 0.98560028 * d) * RAD
        val sunLon = (280.459 + 0.98564736 * d + 1.915 * sin(g) + 0.020 * sin(2 * g)) * RAD
        // The moon's, with its largest periodic terms.
        val mp = (134.963 + 13.064993 * d) * RAD
        val elong = (297.850 + 12.190749 * d) * RAD
        val f = (93.272 + 13.229350 * d) * RAD
        val moonLon = (218.316 + 13.176396 * d + 6.289 * sin(mp) + 1.274 * sin(2 * elong - mp) +
            0.658 * sin(2 * elong) + 0.214 * sin(2 * mp) - 0.186 * sin(g)) * RAD
        val moonLat = 5.128 * sin(f) * RAD
        val sidereal = (280.46061837 + 360.98564736629 * d + scene.lon) * RAD
        val (sunAlt, sunAz) = horizontal(sunLon, 0.0, obliquity, sidereal, scene.lat * RAD)
        val (moonTopo, moonAz) = horizontal(moonLon, moonLat, obliquity, sidereal, scene.lat * RAD)
        // The moon's parallax lowers it by up to about a degree.
        val moonAlt = moonTopo - 0.95 * cos(moonTopo * RAD)
        // Lit fraction from the sun-moon elongation; waxing while the moon runs ahead of the sun.
        val lit = (1 - cos(moonLat) * cos(moonLon - sunLon)) / 2
        val daylight = smooth((sunAlt + 6) / 12)
        val sun = place(scene, sunAlt, sunAz)?.let { (x, y) -> Body(false, x, y, 0.022) }
        val moon = place(scene, moonAlt, moonAz)?.let { (x, y) ->
            // The lit limb faces the sun as seen on the screen (y grows downward).
            val tilt = atan2(-(sunAlt - moonAlt), turn(sunAz - moonAz) * cos(moonAlt * RAD))
            Body(true, x, y, 0.018, lit, tilt)
        }
        return SkyState(daylight, sun ?: moon, sunAlt, sunAz, moonAlt, lit)
    }

    /** Altitude and azimuth (from north, eastward), in degrees. */
    private fun horizontal(lon: Double, lat: Double, e: Double, sidereal: Double, phi: Double): Pair<Double, Double> {
        val ra = atan2(sin(lon) * cos(e) - tan(lat) * sin(e), cos(lon))
        val dec = asin(sin(lat) * cos(e) + cos(lat) * sin(e) * sin(lon))
        val hour = sidereal - ra
        val alt = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(hour))
        val az = atan2(-cos(dec) * sin(hour), sin(dec) * cos(phi) - cos(dec) * cos(hour) * sin(phi))
        return alt / RAD to wrap(az / RAD, 360.0)
    }

    /** Where a body stands in the scene's frame: across by the camera's bearing and field of view,
     *  up from the horizon by the scene's vertical scale. Null below the horizon or out of view. */
    private fun place(scene: CityScene, altitude: Double, azimuth: Double): Pair<Double, Double>? {
        val x = 0.5 + turn(azimuth - scene.bearing) / scene.fov
        if (altitude < -1 || x < -0.1 || x > 1.1) return null
        return x to scene.horizonY - scene.verticalScale * sin(altitude.coerceAtLeast(0.0) * RAD)
    }

    /** An angle in degrees brought into -180..180. */
    private fun turn(degrees: Double) = wrap(degrees + 180, 360.0) - 180
}
