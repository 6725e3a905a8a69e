package cc.selnobex.kone.city

class Errand(
    val id: String?,
    /** Display-space path from start to end. */
    val points: List<Point>,
    val size: Double,
    /** Extra opacity peak before fade. */
    val height: Double,
    /** Complete start-to-end traversal time. */
    val period: Double,
    val travel: Double,
    val phase: Double,
    val color: String?,
)
