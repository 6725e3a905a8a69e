/*
 * Loads a JSON catalog of city scenes from classpath resources once, on first use of all, and
 * picks a few scenes per day for a country. Entries are parsed one by one with defaults for
 * optional fields, and any entry that fails to parse is dropped; countries is derived from the
 * loaded list. pick rotates a country's pool by the date, so the choice changes daily and repeats
 * every pool-size days, and painting fetches the day or night image for a chosen scene.
 */
package cc.selnobex.kone.city

import java.time.LocalDate

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

import org.jetbrains.skia.Image

object Cities {
    val all: List<CityScene> by lazy { load() }
    val countries: Set<String> by lazy { all.map(CityScene::country).toSet() }
    /** Regions served from the CN scenes, mapped to the city whose scenes are picked first. */
    private val HOME_CITY = mapOf("HK" to "hong-kong", "MO" to "macau")

    fun pick(country: String?, date: LocalDate, count: Int = 4): List<CityScene> {
        val home = HOME_CITY[country]
        // HK and MO draw from the CN pool; a null or unlisted country matches no scene, since
        // every loaded scene has a country, and yields an empty list.
        val pool = all.filter { it.country == if (home != null) "CN" else country }
        if (pool.isEmpty()) return emptyList()
        // Example: a pool of 6 on epoch day 19000 gives start 4, so the order begins pool[4],
        // pool[5], pool[0].
        val start = (date.toEpochDay() % pool.size).toInt()
        val rotated = pool.drop(start) + pool.take(start)
        // sortedBy is stable, so the date rotation holds within each group; with no home city
        // every key is true and the order is unchanged.
        val ordered = rotated.sortedBy { it.cityId != home }  // home city scenes float to the front
        val result = mutableListOf<CityScene>()
        val cities = mutableSetOf<String>()
        // First pass takes at most one scene per cityId, spreading the result across cities.
        for (scene in ordered) {
            if (result.size >= count) break
            if (cities.add(scene.cityId)) result += scene
        }
        // Second pass fills the remaining slots with the other scenes in the same order; a pool
        // smaller than count is returned whole.
        for (scene in ordered) {
            if (result.size >= count) break
            if (scene !in result) result += scene
        }
        return result
    }

    /**
     * Returns null when no image resource exists for the scene id and time of day.
     */
    fun painting(scene: CityScene, night: Boolean): Image? =
        Cities::class.java.getResourceAsStream("/scenes/images/${scene.id}-${if (night) "night" else "day"}.webp")
            ?.use { Image.makeFromEncoded(it.readBytes()) }

    private fun load(): List<CityScene> {
        val text = Cities::class.java.getResourceAsStream("/scenes/catalog.json")
            ?.use { it.readBytes().decodeToString() } ?: return emptyList()
        val array = Json.parseToJsonElement(text) as JsonArray
        // An entry whose parse throws, such as a missing required field or a non-object entry, is
        // skipped.
        return array.mapNotNull { runCatching { scene(it as JsonObject) }.getOrNull() }
    }

    /**
     * id, country, cityLocation lat and lon, and the three crop fields are required; the casts and
     * !! throw when they are missing, which load catches.
     */
    private fun scene(json: JsonObject): CityScene {
        val location = json["cityLocation"] as JsonObject
        val crop = json["crop"] as JsonObject
        return CityScene(
            id = json.string("id")!!,
            title = json.string("title").orEmpty(),
            city = json.string("cityLabel").orEmpty(),
            cityId = json.string("cityId").orEmpty(),
            country = json.string("country")!!,
            zone = json.string("cityZone") ?: location.string("zone")!!,
            lat = location.number("lat")!!, lon = location.number("lon")!!,
            bearing = json.number("cameraBearing") ?: 180.0,
            fov = json.number("horizontalFov") ?: 100.0,
            horizonY = json.number("horizonY") ?: 0.29,
            verticalScale = json.number("verticalScale") ?: 0.12,
            skySafe = box(json["skySafe"] as? JsonObject, Box(0.10, 0.90, 0.13, 0.28)),
            skyExclusions = (json["skyExclusions"] as? JsonArray ?: JsonArray(emptyList()))
                .map { box(it as JsonObject, Box(0.0, 0.0, 0.0, 0.0)) },
            crop = Crop(crop.number("top")!!, crop.number("height")!!, crop.number("aspect")!!),
            cloudBand = (json["cloudSkyBand"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                ?.takeIf { it.size == 2 }?.let { it[0] to it[1] },
            waterType = json.string("waterType"),
            motion = json["motion"] as? JsonObject ?: JsonObject(emptyMap()),
            life = json["life"] as? JsonObject ?: JsonObject(emptyMap()),
        )
    }

    /**
     * Each missing edge falls back separately, so a partial box keeps the fallback's other edges.
     */
    private fun box(json: JsonObject?, fallback: Box): Box =
        if (json == null) fallback else Box(
            left = json.number("left") ?: fallback.left,
            right = json.number("right") ?: fallback.right,
            top = json.number("top") ?: fallback.top,
            bottom = json.number("bottom") ?: fallback.bottom,
        )

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
}
