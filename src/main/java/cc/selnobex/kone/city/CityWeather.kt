/*
 * Returns a weather profile for each displayed city from a shared ten-minute cache, refreshing
 * only cities that are missing or expired. current removes duplicate scenes by cityId, picks the
 * stale ones under a lock, fetches them in one request, stamps the results with the caller's time,
 * then answers from the cache. parse matches the JSON answers to cities by position.
 */
package cc.selnobex.kone.city

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Bridges the displayed cities to [WeatherProfile]. All cities are fetched in one Open-Meteo request;
 * results are kept for ten minutes, and a failed request leaves the previous results in place.
 */
object CityWeather {
    /**
     * This is 600,000 ms, and an entry exactly this old counts as stale.
     */
    private const val KEEP_MILLIS = 10 * 60_000L
    private const val VARIABLES = "temperature_2m,relative_humidity_2m,is_day,precipitation,rain," +
        "showers,snowfall,weather_code,cloud_cover,wind_speed_10m,wind_direction_10m,wind_gusts_10m,visibility"

    private class Kept(val profile: WeatherProfile, val at: Long)

    private val kept = HashMap<String, Kept>()

    private val client: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
    }

    /** @return cityId → profile for the cities that have a weather answer. */
    fun current(scenes: List<CityScene>, now: Long = System.currentTimeMillis()): Map<String, WeatherProfile> {
        val cities = scenes.distinctBy { it.cityId }
        val stale = synchronized(kept) {
            // A missing entry gets age Long.MAX_VALUE, so it is always stale; an entry kept at
            // 1,000 is refetched once now reaches 601,000.
            cities.filter { kept[it.cityId]?.let { k -> now - k.at } ?: Long.MAX_VALUE >= KEEP_MILLIS }
        }
        if (stale.isNotEmpty()) {
            // Any failure, such as a non-200 status, becomes null, so nothing is written and older
            // entries remain.
            runCatching { fetch(stale) }.getOrNull()?.let { fetched ->
                synchronized(kept) { fetched.forEach { (city, profile) -> kept[city] = Kept(profile, now) } }
            }
        }
        return synchronized(kept) {
            // Results are read back from the cache, so a city whose refresh failed still returns
            // its older profile.
            cities.mapNotNull { city -> kept[city.cityId]?.let { city.cityId to it.profile } }.toMap()
        }
    }

    private fun fetch(cities: List<CityScene>): Map<String, WeatherProfile> {
        // Coordinates are joined in city order, which is the order parse uses to match answers.
        val query = listOf(
            "latitude" to cities.joinToString(",") { it.lat.toString() },
            "longitude" to cities.joinToString(",") { it.lon.toString() },
            "current" to VARIABLES,
            "wind_speed_unit" to "ms",
            "temperature_unit" to "celsius",
            "precipitation_unit" to "mm",
            "timeformat" to "unixtime",
            "timezone" to "UTC",
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }

        val request = HttpRequest.newBuilder(URI("https://api.open-meteo.com/v1/forecast?$query"))
            .timeout(Duration.ofSeconds(12))
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) error("Open-Meteo answered ${response.statusCode()}")
        return parse(Json.parseToJsonElement(response.body()), cities)
    }

    // With several locations the answer is an array, matched to the cities by position.
    fun parse(json: JsonElement, cities: List<CityScene>): Map<String, WeatherProfile> {
        // A single location answers with a bare object, so it is wrapped as a one-element list.
        val answers = (json as? JsonArray)?.toList() ?: listOf(json)
        // zip drops any extras on either side, and answers that are not objects or that
        // fromOpenMeteo maps to null are skipped.
        return cities.zip(answers).mapNotNull { (city, answer) ->
            val obj = answer as? JsonObject ?: return@mapNotNull null
            val profile = WeatherProfile.fromOpenMeteo(obj) ?: return@mapNotNull null
            city.cityId to profile
        }.toMap()
    }
}
