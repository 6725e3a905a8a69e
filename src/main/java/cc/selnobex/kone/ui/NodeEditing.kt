/*
 * Holds one node edit: its draft, an optional error and a saving flag.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.node.NodeDraft

data class NodeEditing(
    val tag: String?,
    val draft: NodeDraft,
    val error: String? = null,
    val saving: Boolean = false,
)
