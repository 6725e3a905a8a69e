/*
 * Holds seven read-only Double values for one drop and has no methods.
 */
package cc.selnobex.kone.city

class Drop(
    val x: Double,
    val y: Double,
    val phase: Double,
    val depth: Double,
    val speed: Double,
    val drift: Double,
    val alpha: Double,
)
