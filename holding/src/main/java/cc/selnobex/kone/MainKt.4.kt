package cc.selnobex.kone

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.ui.Backdrop
import cc.selnobex.kone.ui.Frame
import cc.selnobex.kone.ui.Page
import cc.selnobex.kone.ui.Palette
import cc.selnobex.kone.ui.localAmbient
import cc.selnobex.kone.ui.localSoftware
import cc.selnobex.kone.ui.localStill

@Composable
private fun WindowContent(settings: SettingsModel, inSight: Boolean, ambient: Ambient, page: MutableState<Page>, software: MutableState<Boolean>, still: MutableState<Boolean>, model: AppModel, thisWindow: FrameWindowScope, window: WindowState, thisApplication: ApplicationScope, shown: MutableState<Boolean>, nodesPage: State<NodesPageModel>, tools: State<ToolsModel>, dashboard: State<DashboardModel>, menu: MutableState<Boolean>, palette: MutableState<Boolean>) {
    // The city's sound is only fed while it can actually be heard: sound on,
    // the city backdrop, the dashboard showing and the window in sight.
    val reactive = settings.state.sound &&
        settings.state.backdrop == Backdrop.City &&
        page.value == Page.Dashboard && inSight
    // Out of sight the UI counts as still, so nothing animates while hidden; children get the
    // ambient only while it is reactive, otherwise null.
    CompositionLocalProvider(localSoftware provides software.value, localStill provides ((still.value || !inSight)), localAmbient provides (if (reactive) {
    ambient
    } else {
    null
    })) {
        Box {
            Frame(
                { FrameBar(settings, window, model, ambient, thisApplication, shown, thisWindow) },
                { FrameContent(model, inSight, settings, still, page, thisWindow, nodesPage, tools, dashboard, menu) }
            )
            // Drawn after the Frame, so the open palette overlays the page.
            if (palette.value) {
                // Remembered so recomposition passes the same lambdas; the search lambda is
                // rebuilt only when model or window change.
                Palette(remember(model, thisWindow) {
                    { query: String -> paletteMatches(model, thisWindow, page, query) }
                }, remember {
                    { palette.value = false }
                })
            }
            // Last in the Box so the resize handles draw above the frame and any open palette.
            ResizeHandles(window, thisWindow.window)
        }
    }
}
