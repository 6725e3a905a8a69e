package cc.selnobex.kone.ui

/**
 * The ephemeral UI state the Nodes page owns locally, grouped into one immutable snapshot.
 */
data class NodesState(
    val sections: List<NodeSection> = emptyList(),
    val editing: NodeEditing? = null,
    val qr: NodeQr? = null,
    val speedTesting: String? = null,
    val selected: String? = null,
    val testing: Boolean = false,
    val notice: String? = null,
    val noticeIsError: Boolean = false,
)
