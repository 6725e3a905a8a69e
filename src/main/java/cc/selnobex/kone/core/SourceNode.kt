package cc.selnobex.kone.core

/** Minimal node shape. */
data class SourceNode(val tag: String, val name: String, val country: String?, val type: String? = null)
