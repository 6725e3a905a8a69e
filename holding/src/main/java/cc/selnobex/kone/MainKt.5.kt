package cc.selnobex.kone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.KoneTheme
import cc.selnobex.kone.ui.Page
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import org.jetbrains.skiko.GraphicsApi

@Composable
private fun mainContent(
    frameWindow: FrameWindowScope,
    window: WindowState,
    model: AppModel,
    dark: Boolean,
    settings: SettingsModel,
    application: ApplicationScope,
    shown: MutableState<Boolean>,
    page: MutableState<Page>,
    ambient: Ambient,
    still: MutableState<Boolean>,
    menu: MutableState<Boolean?>,
    palette: MutableState<Boolean>
) {
    // Brings the window forward each time it becomes shown, not on every recomposition.
    LaunchedEffect(shown.value) {
        if (shown.value) frameWindow.window.toFront()
    }
    // Heavy state is only followed while the window can actually be seen
    val inSight = shown.value && !window.isMinimized
    val windowShownFn1 = remember(window) { { shown.value && !window.isMinimized } }
    val dashboardFn = remember(model) { { model.dashboard } }
    val dashboard = heldOutOfSight(windowShownFn1, dashboardFn)
    val windowShownFn4 = remember(window) { { shown.value && !window.isMinimized } }
    val nodesPageFn = remember(model) { { model.nodesPage } }
    val nodesPage = heldOutOfSight(windowShownFn4, nodesPageFn)
    val windowShownFn7 = remember(window) { { shown.value && !window.isMinimized } }
    val toolsFn = remember(model) { { model.tools } }
    val tools = heldOutOfSight(windowShownFn7, toolsFn)
    val online = dashboard.value.connection == Connection.Online
    val currentPage = page.value
    // Runs again whenever the page, the connection or visibility changes, so restoring a minimized
    // window while online reloads the current page's data.
    LaunchedEffect(currentPage, online, inSight) {
        // Nothing loads while offline or out of sight; other pages have nothing to load here.
        if (online && inSight) {
            when (page.value) {
                Page.Nodes -> model.loadNodes()
                Page.Tools -> model.loadTools()
                else -> Unit
            }
        }
    }
    val software = remember { mutableStateOf(false) }
    // Keyed on Unit, so the renderer is checked once per time this content enters composition.
    DisposableEffect(Unit) {
        // Marks whether the window is drawn by a software renderer
        val renderApi = frameWindow.window.renderApi
        // Both software render modes count as software rendering.
        software.value = renderApi == GraphicsApi.SOFTWARE_FAST || renderApi == GraphicsApi.SOFTWARE_COMPAT
        onDispose { }
    }
    LaunchedEffect(Unit) {
        frameWindow.window.requestFocus()
    }
    KoneTheme(dark, still.value) {
        mainContentBody(settings, inSight, ambient, page, software, still, model, frameWindow, window, application, shown, nodesPage, tools, dashboard, menu, palette)
    }
}

private fun mainContent50Listener(
    frameWindow: FrameWindowScope,
    panel: MutableState<Boolean>,
    panelClosedAt: MutableState<Long>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Closes the panel when its window loses focus and remembers when that happened
    val listener = object : WindowAdapter() {
        override fun windowDeactivated(e: WindowEvent) {
            panel.value = false
            // Wall-clock milliseconds of the moment the panel was closed by losing focus.
            panelClosedAt.value = System.currentTimeMillis()
        }
    }
    // Removed again on dispose, so re-entering composition never stacks duplicate listeners.
    frameWindow.window.addWindowListener(listener)
    return scope.onDispose {
        frameWindow.window.removeWindowListener(listener)
    }
}

private fun closePanelAndShow(
    window: WindowState,
    panel: MutableState<Boolean>,
    shown: MutableState<Boolean>
): Unit {
    // Closes the panel first, then marks the window shown and restores it from minimized.
    panel.value = false
    shown.value = true
    window.isMinimized = false
}
