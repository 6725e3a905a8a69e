package cc.selnobex.kone.ui

/** Every action the Tools page can take, each with a no-op default. */
class ToolsActions(
    val onMode: (String) -> Unit = {},
    val onWay: (String) -> Unit = {},
    val onBypass: (host: String, bypass: Boolean) -> Unit = { _, _ -> },
    val onClose: (host: String?) -> Unit = {},
    val onDiagnose: () -> Unit = {},
    /** Copy the last diagnose report. */
    val onCopyReport: () -> Unit = {},
    /** Forget the last diagnose report. */
    val onClearChecks: () -> Unit = {},
    /** Look a host up. Returns whether it was taken. */
    val onLookUp: (String) -> Boolean = { true },
    /** Forget the last look-up. */
    val onClearLookup: () -> Unit = {},
    /** Open the detail breakdown for a range. */
    val onUsage: (rangeDays: Int) -> Unit = {},
    /** Check a site. Returns whether it was taken. */
    val onCheckSite: (String) -> Boolean = { true },
    /** Keep the checked site. */
    val onKeepSite: (Boolean) -> Unit = {},
    /** Forget the checked site. */
    val onClearSite: () -> Unit = {},
    val onSendSite: (feedId: String, gotoTool: Boolean) -> Unit = { _, _ -> },
    /** Act on a piece of advice, by id. */
    val onTakeAdvice: (id: String) -> Unit = {},
    /** Dismiss a piece of advice, by id. */
    val onDismissAdvice: (id: String) -> Unit = {},
)
