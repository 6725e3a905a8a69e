/*
 * Pairs a node name with its link.
 */
package cc.selnobex.kone.ui

data class NodeQr(
    val name: String,
    val link: String,
)
