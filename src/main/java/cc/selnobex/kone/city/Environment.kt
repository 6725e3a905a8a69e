/*
 * Immutable bundle of scene conditions. Only wind, advection, gust, cloudCover, waveGroup and
 * shimmer are required. The rest default to no precipitation or wetness, full visibility, unit
 * activity, and null transmission, temperature and weather.
 */
package cc.selnobex.kone.city

data class Environment(
    val wind: Double,
    val advection: Double,
    val gust: Double,
    val cloudCover: Double,
    val waveGroup: Double,
    val shimmer: Double,
    val rain: Double = 0.0,
    val snow: Double = 0.0,
    val fog: Double = 0.0,
    val fogVisibility: Double = 1.0,
    val directVisibility: Double = 1.0,
    val transmission: Double? = null,
    val wetness: Double = 0.0,
    val temperature: Double? = null,
    /** Extra source strength from rare public life: trains, ferries, and traffic. */
    val activity: Double = 1.0,
    val weather: WeatherProfile? = null,
)
