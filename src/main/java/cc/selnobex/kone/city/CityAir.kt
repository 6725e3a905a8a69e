/*
 * Turns the base wind state for a city id into an Environment shaped by the latest weather
 * profile. A new profile fades in over five seconds from whatever blend was showing, and a null
 * weather keeps the last profile. Gain changes go into an advection offset so advection does not
 * jump.
 */
package cc.selnobex.kone.city

class CityAir(private val id: String) {
    private var profile: WeatherProfile? = null
    private var from: WeatherProfile? = null
    private var changedAt = 0.0
    private var gain = 1.0
    private var offset = 0.0

    fun at(seconds: Double, weather: WeatherProfile?): Environment {
        val base = Wind.at(id, seconds)
        if (weather != null && weather != profile) {
            // Taken before profile changes, so a switch mid-fade starts from the partial blend;
            // for the first profile this is null and it applies at once.
            from = current(seconds)
            profile = weather
            changedAt = seconds
        }
        val current = current(seconds)
        val nextGain = current?.wind?.coerceIn(0.5, 2.0) ?: 1.0
        // Example: base 10, gain 1 to 1.5, offset drops 5, so 1.5 × 10 − 5 keeps the previous 10.
        offset += (gain - nextGain) * base.advection
        gain = nextGain
        if (current == null) return base.copy(advection = base.advection + offset)

        val wind = base.wind * gain
        val cover = unit(current.cloudCover * 0.88 + base.cloudCover * 0.12)
        // The argument runs from 0 at fog 0.35 to 1 at fog 0.71.
        val visibility = 1 - smooth((current.fog - 0.35) / 0.36)
        val transport = visibility * (1 - current.cloudCover * 0.82) * (1 - current.rain * 0.72) * (1 - current.snow * 0.55)
        val machinery = (1 - 0.88 * cover - 0.40 * current.rain - 0.25 * current.fog).coerceIn(0.035, 1.0)
        return Environment(
            wind = wind.coerceIn(0.45, 1.65),
            advection = gain * base.advection + offset,
            gust = unit((wind - 0.4) / 1.8),
            cloudCover = cover,
            waveGroup = unit(base.waveGroup * 0.6 + (wind - 0.5) * 0.24 + current.rain * 0.18).coerceAtMost(2.0),
            shimmer = (base.shimmer * (1 - cover * 0.55)).coerceIn(0.0, 2.0),
            rain = current.rain,
            snow = current.snow,
            fog = current.fog,
            fogVisibility = visibility,
            directVisibility = transport,
            transmission = machinery,
            wetness = current.wetness,
            temperature = current.temperature,
            activity = ((1 - current.rain * 0.94) * (1 - current.snow * 0.78) * (1 - current.fog * 0.70)).coerceIn(0.025, 1.0),
            weather = current,
        )
    }

    private fun current(seconds: Double): WeatherProfile? {
        val target = profile ?: return null
        val source = from ?: return target
        if (seconds - changedAt >= 5.0) return target
        // Two seconds after a change the fraction is 0.4.
        return source.mix(target, (seconds - changedAt) / 5.0)
    }
}
