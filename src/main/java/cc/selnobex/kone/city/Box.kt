package cc.selnobex.kone.city

import androidx.compose.runtime.internal.StabilityInferred

/** A rectangle given by its edges. */
@StabilityInferred(parameters = 1) data class Box(val left: Double, val right: Double, val top: Double, val bottom: Double)
