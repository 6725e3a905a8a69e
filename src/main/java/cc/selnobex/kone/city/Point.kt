package cc.selnobex.kone.city

/** A point in scene ratios: x across, y down, both usually in 0..1. */
class Point(val x: Double, val y: Double)
