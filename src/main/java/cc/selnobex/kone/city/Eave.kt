/*
 * Holds two Point ends and a Double fall and has no methods.
 */
package cc.selnobex.kone.city

class Eave(val a: Point, val b: Point, val fall: Double)
