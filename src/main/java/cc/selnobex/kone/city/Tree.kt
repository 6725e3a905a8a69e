/*
 * Immutable tree with an elliptical extent, optional kind and timing, and a gain.
 */
package cc.selnobex.kone.city

class Tree(
    val center: Point,
    val rx: Double,
    val ry: Double,
    val kind: String?,
    val phase: Double?,
    val period: Double?,
    val gain: Double,
)
