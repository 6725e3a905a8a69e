/*
 * Water band between top and bottom, holding horizontal spans given as pairs.
 */
package cc.selnobex.kone.city

class WaterRow(
    val top: Double,
    val bottom: Double,
    val spans: List<Pair<Double, Double>>,
) {
    val middle: Double get() = (top + bottom) / 2
}
