/*
 * Records one connection: id, optional program, target, via, down and up counts, and optional rule
 * and why.
 */
package cc.selnobex.kone.core

data class CoreConnection(
    val id: String,
    val program: String?,
    val target: String,
    val via: String,
    val down: Long,
    val up: Long,
    val rule: String? = null,
    val why: String? = null,
)
