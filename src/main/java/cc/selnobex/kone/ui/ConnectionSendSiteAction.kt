/*
 * Callback that forwards the site and straight flag, both fixed at construction, to onSendSite.
 */
package cc.selnobex.kone.ui

/** 发送站点 onSendSite(site, straight)。 */
internal class ConnectionSendSiteAction(private val actions: ToolsActions, private val site: String, private val straight: Boolean) : () -> Unit {
    override fun invoke() = actions.onSendSite(site, straight)
}
