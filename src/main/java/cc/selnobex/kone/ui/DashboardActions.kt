package cc.selnobex.kone.ui

// Callbacks the dashboard invokes; each defaults to doing nothing.
class DashboardActions(
    val onTab: (String) -> Unit = {},
    val onNode: (String) -> Unit = {},
    val onPower: () -> Unit = {},
    val onMenu: (MenuItem) -> Unit = {},
    val onRemove: (String) -> Unit = {},
    val onSignIn: () -> Unit = {},
    val onPause: () -> Unit = {},
    val onCancelSignIn: () -> Unit = {},
)
