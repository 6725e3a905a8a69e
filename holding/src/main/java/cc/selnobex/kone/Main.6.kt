package cc.selnobex.kone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.Preferences
import cc.selnobex.kone.app.Screen
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.app.WindowsShell
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.ui.Appearance
import cc.selnobex.kone.ui.Page
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import kotlinx.coroutines.channels.Channel
import org.jetbrains.skia.Image

// The application-scope content that wires the main window, the tray, the settings model and
// the side panel together.
@Composable
private fun ApplicationScope.content(
    inbox: Channel<PendingLaunch>,
    initial: Preferences,
    signInAtStartup: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Because it is remembered, a later change to initial is ignored, and the models below share
    // this one instance.
    val preferences = remember { initial }
    val model = remember { AppModel(scope, preferences) }
    val windowState = remember {
        // A saved placement is used only when onScreen() holds; otherwise the window opens centred
        // at firstSize().
        val saved = preferences.window?.takeIf { it.onScreen() }
        val placement = if (saved?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating
        WindowState(
            placement = placement,
            size = if (saved != null) DpSize(saved.width.dp, saved.height.dp) else firstSize(),
            position = if (saved != null) WindowPosition(saved.x.dp, saved.y.dp) else WindowPosition.Aligned(Alignment.Center),
        )
    }
    LaunchedEffect(windowState) { windowState.trackWindow(preferences) }
    // Start hidden in the tray only for a sign-in launch onto the dashboard while a tray is
    // available; otherwise show the main window right away.
    val shown = remember { mutableStateOf(!signInAtStartup || model.screen != Screen.Dashboard || !SystemTray.isSupported()) }
    // Whether the tray panel is open, and when it was last closed
    val panel = remember { mutableStateOf(false) }
    // Starting at 0 means the first icon click always opens the panel, since the elapsed time is
    // far beyond 400 ms.
    val panelClosedAt = remember { mutableStateOf(0L) }
    // The active page and whether the palette is open
    val page = remember { mutableStateOf(Page.Dashboard) }
    val palette = remember { mutableStateOf(false) }
    // Whether the menu is open
    val menu = remember { mutableStateOf(false) }
    // The embedded app icon for the window
    val icon = remember { BitmapPainter(Image.makeFromEncoded(resource("kone.png")).toComposeImageBitmap()) }
    // This must be declared before settings, because the quit callback captures it.
    val ambient = remember { Ambient() }
    val settings = remember {
        SettingsModel(
            scope,
            preferences,
            { quit(ambient, model, this@content) },
            { model.hideSettings() },
        )
    }
    val systemDark = remember { mutableStateOf(WindowsShell.appsDark()) }
    // This reruns on each appearance change and receives the state so it can update systemDark.
    LaunchedEffect(settings.state.appearance) { settings.applyAppearance(systemDark) }
    // Follow the appearance setting, and the system one while set to System
    val dark = when (settings.state.appearance) {
        Appearance.System -> systemDark.value
        Appearance.Light -> false
        Appearance.Dark -> true
    }
    // True while the system has animations turned off
    val still = remember { mutableStateOf(!WindowsShell.animations()) }
    LaunchedEffect(Unit) { trackAnimations(still) }
    LaunchedEffect(Unit) { model.handleInbox(inbox, windowState, shown) }
    // The key flips whenever the window becomes shown and not minimized, or stops being so, which
    // restarts the effect.
    LaunchedEffect(shown.value && !windowState.isMinimized) { model.showOnLaunch(windowState, shown) }
    val inSight: () -> Boolean = { windowState.isWindowInSight(shown) }
    val onOpen: () -> Unit = { windowState.openWindow(shown) }
    val onPanel: () -> Unit = {
        // Toggle the status panel open/closed. Also suppress a reopen right after a blur-close,
        // so clicking the icon to dismiss doesn't immediately reopen the panel.
        if (panel.value || System.currentTimeMillis() - panelClosedAt.value > 400L) panel.value = !panel.value
    }
    val onQuit: () -> Unit = { quit(ambient, model, this@content) }
    Tray(model, inSight, onOpen, onPanel, onQuit)
    val resting = remember { mutableStateOf(false) }
    LaunchedEffect(shown.value) { shown.restingWatch(resting) }
    // While resting, the main Window leaves the composition entirely. windowState, model and the
    // page states stay remembered here, so it returns unchanged.
    if (!resting.value) {
        val onClose: () -> Unit = {
            if (model.screen == Screen.Dashboard && SystemTray.isSupported()) {
                shown.value = false
            } else {
                quit(ambient, model, this@content)
            }
        }
        // Closing hides the main window into the tray on the dashboard when a tray exists,
        // and quits otherwise
        Window(
            onCloseRequest = onClose,
            state = windowState,
            visible = shown.value,
            title = "KOne",
            icon = icon,
            undecorated = true,
            resizable = true,
            onPreviewKeyEvent = { previewKey(model, palette, page, it) },
            onKeyEvent = { menuKey(menu, it) },
        ) {
            windowContent(windowState, model, dark, shown, page, still, settings, ambient, this@content, menu, palette, this)
        }
    }

    // Tray panel: a small undecorated, always-on-top window
    if (panel.value) {
        // A fixed 360x420 in the bottom-right corner of the usable screen area, 12 away from
        // its edges.
        val work = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val panelState = remember { WindowState(size = DpSize(360.dp, 420.dp)) }
        // Work-area bounds are used directly as dp. For example, a work area at 0,0 sized
        // 1920x1040 gives x = 1920 - 360 - 12 = 1548.
        val x = work.x + work.width - 360 - 12
        // With the same 1920x1040 area, y = 1040 - 420 - 12 = 608.
        val y = work.y + work.height - 420 - 12
        // This is reassigned on every recomposition, so the panel returns to the corner even if it
        // was moved.
        panelState.position = WindowPosition(x.dp, y.dp)
        Window(onCloseRequest = { panel.value = false }, state = panelState, title = "KOne", undecorated = true, resizable = false, focusable = true, alwaysOnTop = true, onKeyEvent = { panelKey(panel, it) }) {
            panelContent(dark, panel, panelClosedAt, still, model, windowState, ambient, this@content, shown, this)
        }
    }
}
