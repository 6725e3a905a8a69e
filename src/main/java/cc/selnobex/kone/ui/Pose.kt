package cc.selnobex.kone.ui

/** One avatar's resolved draw pose. */
internal class Pose(
    /** Canvas x of the draw anchor. */
    val x: Float,
    /** Canvas y of the draw anchor. */
    val y: Float,
    /** Canvas x of the travel direction. */
    val ux: Float,
    /** Canvas y of the travel direction. */
    val uy: Float,
    /** The avatar's lean roll. */
    val roll: Double,
)
