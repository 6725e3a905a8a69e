/*
 * Immutable record of one wave mark's position, timing, shape, layer and glint values.
 */
package cc.selnobex.kone.city

class WaveMark(
    val x: Double,
    val y: Double,
    val phase: Double,
    val speed: Double,
    val length: Double,
    val crest: Boolean,
    val weight: Double,
    val drift: Double,
    val bend: Double,
    val packet: Double,
    val layer: Int,
    val glint: Double,
)
