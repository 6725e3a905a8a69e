package cc.selnobex.kone.ui

import cc.selnobex.kone.node.NodeDraft

/**
 * Every thing the Nodes page can ask the rest of the app to do.
 *
 * Defaults are no-ops; the `Boolean`-returning ones return `true`.
 */
class NodesActions(
    val onUse: (id: String) -> Unit = {},
    val onTest: () -> Unit = {},
    val onAddSubscription: (url: String) -> Boolean = { true },
    val onUpdate: (name: String) -> Unit = {},
    val onEdit: (name: String, url: String, frequency: String, excludeKeyword: Int, includeKeyword: String) -> Boolean = { _, _, _, _, _ -> true },
    val onRemoveSubscription: (name: String) -> Unit = {},
    val onRemoveNode: (id: String) -> Unit = {},
    val onCopyLink: (id: String) -> Unit = {},
    val onQr: (id: String?) -> Unit = {},
    val onAddNode: () -> Unit = {},
    val onEditNode: (id: String) -> Unit = {},
    val onSaveNode: (NodeDraft) -> Unit = {},
    val onCancelNode: () -> Unit = {},
    val onExport: () -> Unit = {},
    val onSpeed: (id: String) -> Unit = {},
    val onImport: () -> Unit = {},
    val onScan: () -> Unit = {},
    val onSyncManaged: () -> Unit = {},
)
