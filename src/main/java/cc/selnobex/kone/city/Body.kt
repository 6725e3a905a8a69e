package cc.selnobex.kone.city

import androidx.compose.runtime.internal.StabilityInferred

/** A placed sun or moon, with its illumination and tilt. */
@StabilityInferred(parameters = 1) data class Body(
    val moon: Boolean, val x: Double, val y: Double, val radius: Double,
    val illumination: Double = 1.0, val tilt: Double = 0.0,
)
