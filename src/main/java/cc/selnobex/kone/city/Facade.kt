/*
 * Pairs a polygon with a gain and an optional period and phase.
 */
package cc.selnobex.kone.city

class Facade(val polygon: Polygon, val period: Double?, val phase: Double?, val gain: Double)
