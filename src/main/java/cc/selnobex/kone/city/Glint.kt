/*
 * Plain value holder for one glint's position, length, phase, speed and period.
 */
package cc.selnobex.kone.city

class Glint(val x: Double, val y: Double, val length: Double, val phase: Double, val speed: Double, val period: Double)
