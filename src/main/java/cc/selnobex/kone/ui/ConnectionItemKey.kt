package cc.selnobex.kone.ui

/** 按下标取 item 的 key。 */
class ConnectionItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * i must lie within items, or items[i] throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
