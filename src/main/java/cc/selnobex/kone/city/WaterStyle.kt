/*
 * Immutable bundle of counts and scales that shape a water pattern.
 */
package cc.selnobex.kone.city

class WaterStyle(
    val count: Int,
    val scale: Double,
    val crest: Double,
    val tempo: Double,
    val drift: Double,
    val ripple: Double,
    val stretch: Double,
)
