/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package cc.selnobex.kone.ui

/** 按下标取 item 的 contentType。 */
class ConnectionItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
