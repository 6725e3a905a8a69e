package cc.selnobex.kone

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.Screen
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.ui.Motion
import cc.selnobex.kone.ui.MenuItem
import cc.selnobex.kone.ui.Page
import cc.selnobex.kone.ui.TitleBar
import java.awt.SystemTray
import kotlinx.coroutines.channels.Channel

private fun sendToInbox(inbox: Channel<String>, it: String) {
    // trySend never suspends; its result is ignored, so a message is dropped when the channel
    // cannot take it right away.
    inbox.trySend(it)
}

/**
 * A window that is shown but minimized counts as not visible.
 */
private fun isShownAndVisible(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

// Show and restore the window so it comes to the foreground.
private fun restoreWindow(window: WindowState, shown: MutableState<Boolean>) {
    setShown(shown, true)
    window.isMinimized = false
}

private fun isShownAndVisible2(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

private fun isShownAndVisible3(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

private fun isShownAndVisible4(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

private fun onPageSelected(page: MutableState<Page>, it: Page) = setPage(page, it)

private fun pageTransform(still: MutableState<Boolean>, transitionScope: AnimatedContentTransitionScope<*>): ContentTransform =
    Motion.page(isStill(still))

// Yank a short link to the clipboard.
private fun onCopyLink(model: AppModel, tag: String) {
    model.copyLink(tag, ::copyText)
}

// Copy the shown list to the clipboard, one entry per line.
private fun onCopyList(shown: List<String>) {
    // An empty list copies an empty string.
    copyText(shown.joinToString("\n"))
}

private fun onMenuItemPicked(model: AppModel, thisWindow: FrameWindowScope, item: MenuItem) {
    when (item) {
        MenuItem.Clipboard -> importClipboard(model)
        MenuItem.File -> importFile(model, thisWindow.window)
        MenuItem.Screen -> importScreen(model, thisWindow.window)
    }
}

private fun onMenuToggled(menu: MutableState<Boolean>, it: Boolean) = setMenuOpen(menu, it)

// Re-checks the render API on every change, and once right away.
private fun renderApiEffect(thisWindow: FrameWindowScope, software: MutableState<Boolean>, scope: DisposableEffectScope): DisposableEffectResult {
    with(thisWindow) {
        window.onRenderApiChanged { checkRenderApi(window, software) }
    }
    // The listener only fires on later changes, so the current API is checked once here too.
    checkRenderApi(thisWindow.window, software)
    return scope.onDispose {}
}

@Composable
private fun windowDraggable(thisWindow: FrameWindowScope, content: @Composable (RowScope.() -> Unit)) {
    // WindowDraggableArea takes plain content, so a Row supplies the RowScope that the title bar's
    // content lambda needs.
    val row: @Composable () -> Unit =
        { Row(content = content, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) }
    with(thisWindow) {
        WindowDraggableArea(content = row)
    }
}

@Composable
private fun titleBarContent(
    settings: SettingsModel,
    window: WindowState,
    model: AppModel,
    ambient: Ambient,
    applicationScope: ApplicationScope,
    shown: MutableState<Boolean>,
    thisWindow: FrameWindowScope,
) {
    // Each callback is remembered against its inputs, so TitleBar gets the same lambda across
    // recompositions until one of those inputs changes.
    TitleBar(
        settings = remember(settings) { settings::setTheme },
        onMinimize = remember(window) { { window.isMinimized = true } },
        onMaximize = remember(window) {
            { window.placement = if (window.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized }
        },
        // On the dashboard with a tray available, closing only hides the window; otherwise it quits.
        onClose = remember(model, ambient, applicationScope) {
            {
                if (model.screen == Screen.Dashboard && SystemTray.isSupported()) {
                    setShown(shown, false)
                } else {
                    quit(ambient, model, applicationScope)
                }
            }
        },
    ) { content -> windowDraggable(thisWindow, content) }
}
