package cc.selnobex.kone.city

/** One straight piece of a boat route: its ends, length, where it starts and ends along the
 *  route, and its unit direction. */
class Segment(val a: Point, val b: Point, val length: Double, val start: Double, val end: Double,
              val ux: Double, val uy: Double)
