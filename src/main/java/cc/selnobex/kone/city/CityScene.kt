package cc.selnobex.kone.city

import kotlinx.serialization.json.JsonObject

/**
 * One scene of a city: where it stands, how its painting is cropped, and its
 * motion and life settings.
 */
class CityScene(
    val id: String,
    val title: String,
    val city: String,
    val cityId: String,
    val country: String,
    val zone: String,
    val lat: Double,
    val lon: Double,
    val bearing: Double,
    val fov: Double,
    val horizonY: Double,
    val verticalScale: Double,
    val skySafe: Box,
    val skyExclusions: List<Box>,
    val crop: Crop,
    val cloudBand: Pair<Double, Double>?,
    val waterType: String?,
    val motion: JsonObject,
    val life: JsonObject,
)
