/*
 * Derives street weather values from an optional WeatherProfile, falling back to zero or
 * Environment values, and multiplies fog, cloud, rain and snow into visibility factors.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.city.Environment
import cc.selnobex.kone.city.WeatherProfile
import cc.selnobex.kone.city.smooth
import cc.selnobex.kone.city.unit

class Street(weather: WeatherProfile?, environment: Environment) {
    val rain = weather?.rain ?: 0.0
    val fog = weather?.fog ?: 0.0
    val snow = weather?.snow ?: 0.0
    val wetness = weather?.wetness ?: rain * 0.9
    val wind = (weather?.wind ?: environment.wind).coerceIn(0.0, 3.0)
    val windPhase = environment.advection
    val windX = 0.65
    val gust = unit(environment.gust)
    val cloudCover = unit(weather?.cloudCover ?: environment.cloudCover)
    val temperature = weather?.temperature
    val fogVisibility = 1 - smooth((fog - 0.35) / 0.36)
    /**
     * Each factor multiplies: with rain 1 and no cloud or snow, direct visibility is fogVisibility
     * times 0.28.
     */
    val directVisibility = fogVisibility * (1 - (weather?.cloudCover ?: 0.0) * 0.82) * (1 - rain * 0.72) * (1 - snow * 0.55)
}
