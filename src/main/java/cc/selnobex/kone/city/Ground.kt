package cc.selnobex.kone.city

class Ground(
    val polygon: Polygon,
    val kind: String,
    val period: Double?,
    val phase: Double?,
    val gain: Double,
    /** Directional flow when ridged gradients should move as water, belts, or transitions. */
    val flow: Pair<Double, Double>,
)
