@file:JvmName("MainKt")

package cc.selnobex.kone

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Backdrop
import cc.selnobex.kone.ui.DashboardActions
import cc.selnobex.kone.ui.DashboardState
import cc.selnobex.kone.ui.DashboardView
import cc.selnobex.kone.ui.LogView
import cc.selnobex.kone.ui.NetworkActions
import cc.selnobex.kone.ui.NodesActions
import cc.selnobex.kone.ui.NodesState
import cc.selnobex.kone.ui.NodesView
import cc.selnobex.kone.ui.Page
import cc.selnobex.kone.ui.RulesActions
import cc.selnobex.kone.ui.RulesView
import cc.selnobex.kone.ui.SettingsActions
import cc.selnobex.kone.ui.SettingsView
import cc.selnobex.kone.ui.ToolsActions
import cc.selnobex.kone.ui.ToolsState
import cc.selnobex.kone.ui.ToolsView

// Shows the screen of the current page in the main window, wired to the model's callbacks.
// Any page without a screen of its own falls back to the dashboard.
@Composable
private fun PageContent(
    model: AppModel,
    window: FrameWindowScope,
    settings: SettingsModel,
    inSight: Boolean,
    nodesPage: State<NodesState>,
    tools: State<ToolsState>,
    dashboard: State<DashboardState>,
    menuOpen: MutableState<Boolean>,
    stillFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    page: Page,
) {
    // Each Actions object takes its callbacks by position, so the order must match its
    // constructor; swapping two of the same type still compiles but wires the wrong button.
    when (page) {
        Page.Rules -> {
            // A cancelled program pick returns null and changes nothing; a clipboard with no text
            // is passed on as an empty string.
            RulesView(
                model.rulesPage,
                RulesActions(
                    model::setBypass,
                    { pickProgram(window.window)?.let { model.setBypass(it, true) } },
                    model::addRule,
                    model::removeRule,
                    model::setRuleMode,
                    model::addList,
                    model::removeList,
                    model::moveRule,
                    { model.updateLists(true) },
                    { model.importRulesFrom(clipboardText().orEmpty()) },
                    model::setFinalRule,
                    model::setListActive,
                    { model.copyRules(::copyText) },
                ),
            )
        }
        Page.Tools -> {
            ToolsView(
                tools.value,
                ToolsActions(
                    model::runTest,
                    model::setHost,
                    model::subscribe,
                    model::applyCustomDns,
                    model::flushDns,
                    { model.copyReport(::copyText) },
                    model::trustCore,
                    model::setDns,
                    model::toggleMode,
                    model::applyMode,
                    model::setProxy,
                    model::runSpeedTest,
                    model::stopTest,
                    model::editNode,
                    model::setTimeout,
                    model::setTestTarget,
                ),
            )
        }
        Page.Nodes -> {
            NodesView(
                nodesPage.value,
                NodesActions(
                    model::selectNode,
                    model::testAll,
                    model::testNode,
                    model::copyNode,
                    model::saveNode,
                    model::deleteNode,
                    model::shareNode,
                    { tag -> applyNodesTag(model, tag) },
                    model::search,
                    model::refresh,
                    model::setSort,
                    model::setGroup,
                    model::updateSubs,
                    {
                        // When there are no links to export, a notice is shown and no save dialog
                        // opens.
                        val links = model.exportLinks()
                        if (links.isEmpty()) model.onNotice(tr("No nodes of yours to export"))
                        else saveText(window.window, "kone-nodes.txt", links)
                    },
                    model::addLinks,
                    { importClipboard(model) },
                    { importScreen(model, window.window) },
                    model::sortByLatency,
                ),
            )
        }
        Page.Log -> {
            LogView(
                model.logs,
                { shown -> logsChanged(shown) },
                { model.logs.clear() },
            )
        }
        Page.Settings -> {
            // Restarting the core goes to the app model, while every other entry here goes to the
            // settings model.
            SettingsView(
                settings.state,
                SettingsActions(
                    settings::addThemeSource,
                    model::restartCore,
                    settings::retryThemeSource,
                    settings::forceRetryThemeSource,
                    settings::pickTheme,
                    settings::importTheme,
                    settings::setThemeSource,
                    settings::clearThemeSource,
                    settings::reloadTheme,
                ),
                model.network,
                NetworkActions(
                    model::setProxyPort,
                    model::setAllowLan,
                    model::setIpv6,
                    model::setTunMode,
                    model::setSniffing,
                    model::setStack,
                    model::setDnsMode,
                    model::setFakeIpRange,
                    model::setBootstrapDns,
                    model::setMtu,
                    {
                        // The backup text is built before the dialog opens, so it is made even if
                        // the save is then cancelled.
                        val text = model.backup()
                        // The notice appears only when saveText returns true; a cancelled or
                        // failed save stays silent.
                        if (saveText(window.window, "kone-backup.json", text))
                            // The warning matters because the backup holds subscription links.
                            model.onNotice(tr("Backup saved. It holds your subscription links; keep it private."))
                    },
                    { pickText(window.window)?.let { model.onNotice(model.restore(it) ?: tr("That is not a KOne backup")) } },
                ),
            )
        }
        else -> {
            // The menu's open state lives outside the dashboard, which reports changes through the
            // setter below.
            DashboardView(
                dashboard.value,
                DashboardActions(
                    model::setMode,
                    model::selectNode,
                    model::start,
                    { item -> dashboardMenuItem(model, window, item) },
                    model::selectGroup,
                    model::resume,
                    { model.pause() },
                    model::testAllNodes,
                ),
                menuOpen.value,
                { menuOpen.value = it },
                inSight && !stillFlag.value,
                settings.state.backdrop == Backdrop.City,
            )
        }
    }
}
