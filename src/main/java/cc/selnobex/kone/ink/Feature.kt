/*
 * Defines an enum whose only constant is SheerFace.
 */
package cc.selnobex.kone.ink

enum class Feature {
    SheerFace,
}
