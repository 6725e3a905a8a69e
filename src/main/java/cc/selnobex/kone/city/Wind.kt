/*
 * Computes an Environment for an id at a given time from rates drawn once per id from a seeded
 * random and then cached. The gust is a sum of two sines, and its time integral gives a travelled
 * phase. Three further slow sine mixes supply values kept to the 0–1 range.
 */
package cc.selnobex.kone.city

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Deterministic wind per id: seeded gusts plus slow cover, group and swell cycles. */
object Wind {
    private class Rates(val a: Double, val b: Double, val c: Double, val w1: Double, val w2: Double,
        val coverRate: Double, val groupRate: Double)
    private val rates = HashMap<String, Rates>()

    /**
     * Synchronizing on the map guards the shared cache across threads.
     */
    private fun rates(id: String): Rates = synchronized(rates) {
        rates.getOrPut(id) {
            // The order of the draws decides which value becomes which rate.
            val random = Seeds.Random(Seeds.of(id))
            Rates(
                random.next() * (2 * PI),
                random.next() * (2 * PI),
                random.next() * (2 * PI),
                2 * PI / (31 + random.next() * 24),
                2 * PI / (9 + random.next() * 8),
                2 * PI / (47 + random.next() * 32),
                2 * PI / (12 + random.next() * 9),
            )
        }
    }

    fun at(id: String, seconds: Double): Environment {
        // A negative time is treated as zero.
        val t = seconds.coerceAtLeast(0.0)
        val r = rates(id)
        val gust = 1 + 0.22 * sin(t * r.w1 + r.a) + 0.10 * sin(t * r.w2 + r.b)
        // Time integral of the gust factor.
        val phase = t - (0.22 / r.w1) * (cos(t * r.w1 + r.a) - cos(r.a)) -
            (0.10 / r.w2) * (cos(t * r.w2 + r.b) - cos(r.b))
        // The third value rescales the gust's 0.68–1.32 span to 0–1; for example, a gust of 1.0
        // gives 0.5.
        return Environment(
            gust.coerceIn(0.45, 1.65),
            phase,
            unit((gust - 0.68) / 0.64),
            unit(0.48 + 0.20 * sin(t * r.coverRate + r.c) + 0.10 * sin(t * r.w1 * 0.47 + r.a)),
            unit(0.50 + 0.32 * sin(t * r.groupRate + r.b) + 0.15 * sin(t * r.w1 + r.c)),
            unit(0.50 + 0.32 * sin(t * 1.17 + r.a) + 0.15 * sin(t * 0.43 + r.b)),
        )
    }
}
