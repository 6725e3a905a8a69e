package cc.selnobex.kone.city

/**
 * A null color is allowed; period and phase are not checked here.
 */
class Wheel(
    val center: Point,
    val rx: Double,
    val ry: Double,
    val color: Triple<Int, Int, Int>?,
    val period: Double,
    val phase: Double,
)
