/*
 * Starts the desktop application, where one AppModel and one Ambient are shared by a resizable
 * main window, a tray icon and a small undecorated panel window. Each window is composed only
 * while its boolean state is true, so closing a window just flips that flag. Both windows build
 * their handlers from the same model. The main window's tray button and the panel's open-app
 * button both call onPanelTrayClick with mainState, panelState and shownState. When the
 * application composition is disposed, the model is stopped before its scope is cancelled.
 */
package cc.selnobex.kone

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.ui.KoneTheme
import cc.selnobex.kone.ui.LocalStill
import cc.selnobex.kone.ui.TrayPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun main() = application {
    // remember keeps one model for the whole application composition. SupervisorJob lets a failing
    // child coroutine end without cancelling its siblings, and Dispatchers.IO runs that work off
    // the UI thread.
    val model = remember { AppModel(scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) }
    val ambient = remember { Ambient() }
    val dark = isSystemInDarkTheme()
    val trayState = rememberTrayState()
    // Created outside the window, so size and position carry over when the main window is closed
    // and reopened through shownState.
    val mainState = rememberWindowState(size = DpSize(980.dp, 640.dp))
    val panelState = remember { mutableStateOf(false) }
    // 记录面板最后一次收起的时刻。
    val panelClosedAt = remember { mutableStateOf(0L) }
    val shownState = remember { mutableStateOf(true) }
    val stillState = remember { mutableStateOf(false) }

    // Stops the model first, while its scope is still active, then cancels the scope so its
    // coroutines do not outlive the application.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            model.stopAll()
            model.scope.cancel()
        }
    }

    if (shownState.value) {
        // Closing only sets shownState to false. The Tray below stays composed, so the application
        // keeps running.
        Window(
            onCloseRequest = { shownState.value = false },
            state = mainState,
            title = "Kone",
        ) {
            KoneTheme(darkTheme = dark, still = stillValue(stillState)) {
                // These remember calls have no keys, so each handler is built once per main-window
                // composition and built again when the window is reopened.
                val onOpen = remember { modelStartAll(model) }
                val onStop = remember { modelStopAll(model) }
                val onRefresh = remember { modelRefresh(model) }
                val onTrayClick = remember {
                    { onPanelTrayClick(mainState, panelState, shownState) }
                }
                val onViomp = remember { viempAction(model) }
                val onConcurrency = remember { concurrencyAction(model) }
                val onAmbient =
                    remember { ambientAction(ambient, model, this@application) }
                // Stops the model before exitApplication, which disposes the composition and so
                // also runs the DisposableEffect above.
                val onQuit = remember {
                    {
                        model.stopAll()
                        exitApplication()
                    }
                }
                val onEngine = remember { engineAction(model) }
                val onFrpc = remember { frpcAction(model) }
                val onArib = remember { aribAction(model, System.getProperty("user.home")) }
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                ) {
                    MainScreen(
                        state = model.main,
                        onOpenAll = onOpen,
                        onStopAll = onStop,
                        onRefresh = onRefresh,
                        onTray = onTrayClick,
                        onViemp = onViomp,
                        onConcurrency = onConcurrency,
                        ambientOn = ambient.enabled,
                        onAmbient = onAmbient,
                        onQuit = onQuit,
                        onEngine = onEngine,
                        onFrpc = onFrpc,
                        onStartWebUi = onArib,
                    )
                }
            }
        }
    }

    Tray(
        state = trayState,
        // Windows 上用位图版本，其他平台走 painterResource 路径。
        icon = if (isWindows) kone32Bitmap else koneTrayPainter(),
        tooltip = "Kone",
        onAction = { showPanelNow(panelState, panelClosedAt) },
    )

    // Rebuilt on every recomposition of the application block. It serves both the panel's close
    // request and the Escape key.
    val dism = { dismissPanel(panelState, panelClosedAt) }

    if (panelState.value) {
        // The window state is remembered inside this branch, so each time panelState turns true
        // the panel opens again as a PANEL_DP square centred on screen. Escape dismisses it and
        // returns true to consume the event, while other keys return false and reach the content.
        Window(
            onCloseRequest = dism,
            state = rememberWindowState(
                size = DpSize(PANEL_DP, PANEL_DP),
                position = WindowPosition(Alignment.Center),
            ),
            title = "Kone",
            undecorated = true,
            resizable = false,
            alwaysOnTop = true,
            transparent = true,
            onPreviewKeyEvent = { if (it.key == Key.Escape) { dism(); true } else false },
        ) {
            DisposableEffect(Unit) { panelDisposableEffect(this@Window, panelState, panelClosedAt, this) }
            KoneTheme(darkTheme = dark, still = stillValue(stillState)) {
                // Unlike the main window, the panel also passes the still value to its content
                // through LocalStill.
                CompositionLocalProvider(LocalStill provides stillValue(stillState)) {
                    val dashboard = model.dashboard
                    // Keyed remember calls rebuild a handler only when one of the listed objects
                    // changes.
                    val onRefresh = remember(model) { modelRefresh(model) }
                    val onTrayClick = remember(mainState) {
                        { onPanelTrayClick(mainState, panelState, shownState) }
                    }
                    val onAmbient = remember(ambient, model, this@application) {
                        ambientAction(ambient, model, this@application)
                    }
                    val mode = model.tools.mode
                    val onMode = remember(model) { modeAction(model) }
                    TrayPanel(
                        dashboard = dashboard,
                        onRefresh = onRefresh,
                        onOpenApp = onTrayClick,
                        onAmbient = onAmbient,
                        mode = mode,
                        onMode = onMode,
                    )
                }
            }
        }
    }
}
