/*
 * Holds one bird's read-only settings, mostly doubles for timing, size and placement, plus an
 * integer index and direction.
 */
package cc.selnobex.kone.city

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1) class Bird(val phase: Double, val lane: Double, val size: Double, val period: Double,
                        val flap: Double, val index: Int, val direction: Int, val beatPeriod: Double,
                        val beatDuty: Double, val beatRate: Double, val bank: Double)
