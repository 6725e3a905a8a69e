package cc.selnobex.kone.city

/** A shoreline where small waves wash in: the water it belongs to, the line itself, the way the
 *  wash comes in, its timing, strength and reach, and an optional shallow band. */
class Shore(
    val water: Polygon,
    val points: List<Point>,
    val flow: Pair<Double, Double>,
    val period: Double?,
    val phase: Double,
    val gain: Double,
    val reach: Double,
    val shallow: Polygon?,
)
