/*
 * Pairs a polygon with a period, a gain and a minimum temperature.
 */
package cc.selnobex.kone.city

class Heat(
    val polygon: Polygon,
    val period: Double,
    val gain: Double,
    val minTemperature: Double,
)
