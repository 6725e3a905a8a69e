/*
 * Data class of three Doubles, so instances compare and copy by value.
 */
package cc.selnobex.kone.city

data class Crop(val top: Double, val height: Double, val aspect: Double)
