/*
 * Maps a list position to the content type of the item at that position.
 */
package cc.selnobex.kone.ui

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
