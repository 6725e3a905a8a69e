/*
 * Holds one window light's position, RGB colour, region, seed, period, transition, offset and
 * variable flag, all read-only.
 */
package cc.selnobex.kone.city

class WindowLight(
    val x: Double,
    val y: Double,
    val r: Int,
    val g: Int,
    val b: Int,
    val region: Int,
    val seed: Int,
    val period: Double,
    val transition: Double,
    val offset: Double,
    val variable: Boolean,
)
