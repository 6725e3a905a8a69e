/*
 * Enumerates four texture choices, None among them.
 */
package cc.selnobex.kone.ink

enum class Texture { None, Hemp, Strata, Dots }
