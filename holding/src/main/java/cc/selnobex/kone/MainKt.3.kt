package cc.selnobex.kone

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.Screen
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.ui.KeyView
import cc.selnobex.kone.ui.Page
import cc.selnobex.kone.ui.UpdateState
import cc.selnobex.kone.ui.WithRail

@Composable
private fun screenContent(
    model: AppModel, inSight: Boolean, settings: SettingsModel, stillState: MutableState<Boolean>,
    pageState: MutableState<Page>, window: androidx.compose.ui.window.FrameWindowScope,
    nodesPageState: State<NodesPage>, toolsState: State<ToolsState>, dashboardState: State<DashboardState>, menuState: MutableState<BleScreen?>,
) {
    when (model.screen) {
        Screen.Key -> {
            val key = model.key
            // Remembered per model, so the same callback object is reused across recompositions
            // until the model changes.
            val onKey = remember(model) { model::setKey }
            val onPrimary = remember(model) { model::togglePrimaryInput }
            val onSecondary = remember(model) { model::toggleSecondaryInput }
            val drawIn = inSight && !isStill(stillState)
            // A null clipboard result types nothing.
            val onPaste: () -> Unit = remember(model) { { clipboardText()?.let { model.typeKey(it) } } }
            KeyView(key, onKey, onPaste, onPrimary, drawIn, onSecondary)
        }
        // Settings carries a marker only while an update is available.
        Screen.Dashboard ->
            WithRail(
                currentPage(pageState), { onPageSelected(pageState, it) }, RAIL,
                if (settings.state.update is UpdateState.Available) setOf(Page.Settings) else emptySet(),
            ) {
                val page = currentPage(pageState)
                // Each slot renders its own targetPage rather than the current page, so outgoing
                // content keeps showing the old page while the transition runs.
                AnimatedContent(targetState = page, transitionSpec = { contentTransform(stillState, this) }, label = "page") { targetPage ->
                    pageContent(
                        model = model, window = window, settings = settings, inSight = inSight,
                        nodesPageState = nodesPageState, toolsState = toolsState,
                        dashboardState = dashboardState, menuState = menuState,
                        stillState = stillState, scope = this@AnimatedContent, page = targetPage,
                    )
                }
            }
    }
}

/** Commands matching [query]; scanning imports a screen picture, going to a page selects it. */
private fun queryCommands(model: AppModel, window: FrameWindowScope, pageState: MutableState<Page>, query: String): List<Command> =
    commands(model, query, { importScreen(model, window.window) }, { setPage(pageState, it) })

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException, so it must be
 * set before the dashboard is first composed.
 */
internal lateinit var RAIL: List<Page>
