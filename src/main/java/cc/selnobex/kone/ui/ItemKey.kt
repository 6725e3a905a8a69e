/*
 * Maps a list position to the key computed from the item at that position.
 */
package cc.selnobex.kone.ui

class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
