/*
 * No-argument callback that asks actions to bypass one program, always passing true.
 */
package cc.selnobex.kone.ui

/** 让该程序绕行 onBypass(program, true)。 */
internal class ConnectionBypassAction(private val actions: ToolsActions, private val program: String) : () -> Unit {
    override fun invoke() = actions.onBypass(program, true)
}
