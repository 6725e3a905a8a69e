package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.UserInfo

/// One source box over the node list, with its nodes and refresh state.
data class NodeSection(
    val id: String,
    val kind: SourceKind,
    val title: String,
    val nodes: List<Node>,
    val info: UserInfo? = null,
    val updated: Long = 0,
    val error: String? = null,
    val hours: Int = 0,
    val url: String = "",
    val updating: Boolean = false,
    val leaveOut: String = "",
    val left: Int = 0,
    val canSync: Boolean = false,
    val status: String? = null,
)
