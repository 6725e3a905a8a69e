package cc.selnobex.kone.city

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A boat route: its joined segments, its kind, and a pace of its own that wanders
 * smoothly about a cruising pace.
 */
@StabilityInferred(parameters = 0)
class BoatRoute(
    val id: String,
    val kind: String,
    val width: Double,
    val duration: Double,
    val phase: Double,
    val night: Boolean,
    val segments: List<Segment>,
    val length: Double,
) {
    /** Position and travel direction at the given progress along the route. */
    fun at(progress: Double): Placed {
        var target = unit(progress) * length
        var i = 0
        // The first segment whose end reaches the target; anything beyond falls on the last
        // segment.
        while (i < segments.size - 1 && target > segments[i].end) i++
        val s = segments[i]
        // A zero-length segment places the boat at its start.
        val t = if (s.length > 0) unit((target - s.start) / s.length) else 0.0
        return Placed(s.a.x + (s.b.x - s.a.x) * t, s.a.y + (s.b.y - s.a.y) * t, s.ux, s.uy)
    }

    /**
     * Progress along the route at the given time.
     *
     * Position is the integral of speed, so the speed's two sine waves are integrated
     * by hand, each offset so that its displacement is zero at time zero.
     */
    fun travel(time: Double): Double {
        val depth = if (motor) 0.055 else if (kind == "sailboat") 0.105 else 0.13
        val where = phase * 2 * PI
        val rate = if (motor) 0.043 else 0.068
        // Phase 0 gives 0.017 and phase 1 gives 0.023, so routes drift out of step.
        val span = 0.017 + phase * 0.006
        // Both sine differences vanish at time zero, so noise is 0 and travel(0) equals phase.
        val noise = (time + (depth / rate) * (sin(time * rate + where) - sin(where))
                + (0.035 / span) * (sin(time * span + where * 1.7) - sin(where * 1.7)))
        // Kinds missing from PACE move at 1.0. A ferry with noise 10 covers 10 × 3.4 × 0.95 = 32.3
        // before dividing by duration.
        return phase + noise * BOAT_PACE * (PACE[kind] ?: 1.0) / duration
    }

    /** The hull's relative speed at the given time. */
    fun speed(time: Double): Double {
        // Must keep travel's constants: this is the time derivative of travel's noise, times the
        // kind's pace.
        val depth = if (motor) 0.055 else if (kind == "sailboat") 0.105 else 0.13
        val rate = if (motor) 0.043 else 0.068
        val where = phase * 2 * PI
        return (PACE[kind] ?: 1.0) *
                (1 + depth * cos(time * rate + where) +
                 0.035 * cos(time * (0.017 + phase * 0.006) + where * 1.7))
    }

    val motor: Boolean get() = MOTOR.contains(kind)

    /** A placed boat: its position, and the unit direction it travels along. */
    @StabilityInferred(parameters = 1) class Placed(val x: Double, val y: Double, val ux: Double, val uy: Double)

    companion object {
        /** Base cruising pace, scaled by each kind's relative pace. */
        const val BOAT_PACE = 3.4
        /** Relative pace of each kind. */
        val PACE = mapOf("rowboat" to 0.6, "gondola" to 0.55, "sailboat" to 0.82,
            "canalboat" to 0.78, "ferry" to 0.95, "yacht" to 1.08)
        val MOTOR = setOf("yacht", "ferry", "canalboat")
    }
}
