package cc.selnobex.kone.ui

/**
 * Maps every item to null; holds no state, so one instance serves every list.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
