/*
 * A single stateless object whose invoke passes its String to copyText.
 */
package cc.selnobex.kone

internal object CopyTextRef : (String) -> Unit {
    override operator fun invoke(p1: String) = copyText(p1)
}
