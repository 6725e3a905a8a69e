package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.Rule

/** Rule-management callbacks; each defaults to a no-op. */
class RulesActions(
    val onBypass: (String, Boolean) -> Unit = { _, _ -> },
    val onAddProgram: () -> Unit = {},
    val onAddSite: (String, Boolean) -> Boolean = { _, _ -> true },
    val onRemoveSite: (String) -> Unit = {},
    val onBlockAds: (Boolean) -> Unit = {},
    val onAddRule: (Rule) -> Boolean = { true },
    val onRemoveRule: (Int) -> Unit = {},
    val onMoveRule: (Int, Boolean) -> Unit = { _, _ -> },
    val onUpdateLists: () -> Unit = {},
    val onImportRules: () -> Unit = {},
    val onUnmatched: (Boolean) -> Unit = {},
    val onSetAction: (Int, String) -> Unit = { _, _ -> },
    val onCopyRules: () -> Unit = {},
)
