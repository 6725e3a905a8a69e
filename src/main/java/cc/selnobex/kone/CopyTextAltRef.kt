package cc.selnobex.kone

/**
 * Makes the same copyText call as CopyTextRef.
 */
internal object CopyTextAltRef : (String) -> Unit {
    override fun invoke(p1: String) = copyText(p1)
}
