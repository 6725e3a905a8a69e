/*
 * Holds weather intensities for rendering and builds them from an Open-Meteo current response,
 * returning null when fields or units differ from what the conversion expects. Accumulations
 * become hourly rates, then square roots scale them into intensities, while wind and temperature
 * are clamped. mix eases between two profiles.
 */
package cc.selnobex.kone.city

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.max
import kotlin.math.sqrt

/**
 * A renderer-facing weather state, which can be built from an Open-Meteo current observation.
 */
data class WeatherProfile(
    val cloudCover: Double,
    val rain: Double = 0.0,
    val snow: Double = 0.0,
    val fog: Double = 0.0,
    val wind: Double = 1.0,
    val wetness: Double = 0.0,
    val temperature: Double = 20.0,
) {
    fun mix(to: WeatherProfile, f: Double): WeatherProfile {
        // All seven fields, temperature included, move by the same eased fraction t, so they stay
        // in step.
        val t = smooth(f)
        fun m(a: Double, b: Double) = a + (b - a) * t
        return WeatherProfile(
            m(cloudCover, to.cloudCover),
            m(rain, to.rain),
            m(snow, to.snow),
            m(fog, to.fog),
            m(wind, to.wind),
            m(wetness, to.wetness),
            m(temperature, to.temperature),
        )
    }

    companion object {
        /**
         * Fair-weather default; rain, snow and wetness keep their zero defaults.
         */
        val CLEAR = WeatherProfile(cloudCover = 0.16, fog = 0.025, wind = 0.78, temperature = 23.0)

        /**
         * Reads Open-Meteo's `current` object, returning null when a required value is missing
         * or a unit is unexpected. Accumulations over `interval` seconds are normalized to hourly rates.
         */
        fun fromOpenMeteo(json: JsonObject): WeatherProfile? {
            val current = json["current"] as? JsonObject ?: return null
            val units = json["current_units"] as? JsonObject ?: return null
            // A missing or non-positive interval returns null, which also keeps the division in
            // hourly from using zero.
            val interval = current.number("interval")?.takeIf { it > 0 } ?: return null
            val weatherCode = current.number("weather_code")?.toInt() ?: return null
            val temperature = current.number("temperature_2m") ?: return null
            val cloudCover = current.number("cloud_cover") ?: return null
            val windSpeed = current.number("wind_speed_10m") ?: return null
            // time must be present, but its value is not used.
            current.number("time") ?: return null
            if (units.unitOf("temperature_2m") != "°C" ||
                units.unitOf("wind_speed_10m") != "m/s" ||
                units.unitOf("cloud_cover") != "%") {
                return null
            }
            if (units.unitOf("rain") != "mm" ||
                units.unitOf("showers") != "mm" ||
                units.unitOf("snowfall") != "cm" ||
                units.unitOf("time") != "unixtime" ||
                units.unitOf("interval") != "seconds") {
                return null
            }
            // Visibility is optional, but if its unit is given it must be metres.
            if (units.unitOf("visibility") != null && units.unitOf("visibility") != "m") return null
            // A missing or negative amount counts as zero; 0.5 mm over a 900 s interval gives 0.5
            // × 3600 / 900 = 2 mm per hour.
            fun hourly(key: String) =
                max(0.0, current.number(key) ?: 0.0) * 3600 / interval
            val snowCodes = setOf(71, 73, 75, 77, 85, 86)
            // Rain and showers are summed before sqrt(x / 6), so 6 mm/h gives 1.0 and 1.5 mm/h
            // gives 0.5.
            val rain = unit(sqrt((hourly("rain") + hourly("showers")) / 6))
            // Reported snowfall is ignored unless the weather code is in snowCodes.
            val snow = if (weatherCode in snowCodes) {
                unit(sqrt(hourly("snowfall") / 1.5))
            } else {
                0.0
            }
            // A missing visibility defaults to 10 km, which the formula below turns into zero fog.
            val visibility = current.number("visibility") ?: 10_000.0
            // Otherwise fog grows as visibility drops below 6 km: 2,750 m gives (6,000 − 2,750) /
            // 6,500 = 0.5, with a cap at 0.6.
            val fog = when (weatherCode) {
                45, 48 -> 0.8
                else -> ((6_000 - visibility) / 6_500).coerceIn(0.0, 0.6)
            }
            val precipitation = unit(rain + 0.25 * snow)
            // Wind is 0.62 + speed / 11, so 4.18 m/s gives 1.0.
            return WeatherProfile(
                cloudCover = unit(cloudCover / 100),
                rain = rain,
                snow = snow,
                fog = fog,
                wind = (0.62 + max(0.0, windSpeed) / 11).coerceIn(0.5, 2.0),
                wetness = precipitation,
                temperature = temperature.coerceIn(-60.0, 60.0),
            )
        }

        /**
         * Returns null for an absent key, a non-primitive, non-numeric content, or a NaN or
         * infinite value.
         */
        private fun JsonObject.number(key: String): Double? {
            val value = this[key] as? JsonPrimitive ?: return null
            val number = value.doubleOrNull ?: return null
            return number.takeIf { it.isFinite() }
        }

        /**
         * Null when the key is absent, not a primitive, or JSON null.
         */
        private fun JsonObject.unitOf(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
