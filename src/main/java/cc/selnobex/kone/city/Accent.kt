/*
 * Holds a polygon with an RGB colour triple, a power and an optional period and phase.
 */
package cc.selnobex.kone.city

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0) class Accent(val polygon: Polygon, val color: Triple<Int, Int, Int>, val period: Double?,
                          val phase: Double?, val power: Double)
