/*
 * Describes a jet from base to top with spread, optional clip polygon, period and power.
 */
package cc.selnobex.kone.city

class Jet(
    val base: Point,
    val top: Point,
    val spread: Double,
    val clip: Polygon?,
    val period: Double,
    val power: Double,
)
