package cc.selnobex.kone.shared

/** Status of a rule list: whether it's kept, its checked value, and any error. */
data class ListStatus(val kept: Boolean, val checked: Long?, val error: String?)
