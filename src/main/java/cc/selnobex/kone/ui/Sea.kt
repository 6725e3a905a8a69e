/*
 * Snapshots an Environment's readings once at construction, bounding wind to 0.5..1.6 and activity
 * to 0.025..1.0, passing advection through unchanged and running the other four through unit().
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.city.Environment
import cc.selnobex.kone.city.unit

/** Environment readings, clamped where needed. */
class Sea(environment: Environment) {
    val wind = environment.wind.coerceIn(0.5, 1.6)
    val advection = environment.advection
    val gust = environment.gust.unit()
    val cloudCover = environment.cloudCover.unit()
    val waveGroup = environment.waveGroup.unit()
    val shimmer = environment.shimmer.unit()
    val activity = environment.activity.coerceIn(0.025, 1.0)
}
