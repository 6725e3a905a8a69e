/*
 * Holds seven read-only Double values for one cloud bank and has no methods.
 */
package cc.selnobex.kone.city

class CloudBank(
    val depth: Double,
    val width: Double,
    val height: Double,
    val offset: Double,
    val elevation: Double,
    val phase: Double,
    val speed: Double,
)
