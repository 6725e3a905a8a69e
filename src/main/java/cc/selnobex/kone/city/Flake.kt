/*
 * Plain value holder for one flake's position, phase, depth, speed, drift and period.
 */
package cc.selnobex.kone.city

class Flake(
    val x: Double,
    val y: Double,
    val phase: Double,
    val depth: Double,
    val speed: Double,
    val drift: Double,
    val period: Double,
)
