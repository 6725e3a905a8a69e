package cc.selnobex.kone.ui

/**
 * Maps every item to null; holds no state, so one instance serves every list.
 */
/** 恒返回 null 的默认 lambda。 */
object NullItemKey : (Any?) -> Any? {
    /**
     * A single shared object, so every use is the same instance.
     */
    override fun invoke(it: Any?): Any? = null
}
