package cc.selnobex.kone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import cc.selnobex.kone.app.AppModel
import java.awt.Desktop
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.net.URI

@Composable
private fun Tray(
    model: AppModel,
    windowInSight: () -> Boolean,
    onOpen: () -> Unit,
    onPanel: () -> Unit,
    onQuit: () -> Unit,
) {
    // Without tray support, model callbacks are never set here.
    if (!SystemTray.isSupported()) return
    // Remembered so recomposition keeps one icon; a new one would rekey the effect, removing and
    // re-adding the tray entry.
    val tray = remember {
        val icon = Toolkit.getDefaultToolkit().createImage(
            object {}.javaClass.getResource("/tray@2x.png")
        )
        TrayIcon(icon, "KOne").apply {
            // Scales the @2x image to the tray's slot.
            isImageAutoSize = true
            addActionListener { onOpen() }
        }
    }
    DisposableEffect(tray) {
        SystemTray.getSystemTray().add(tray)
        // notices only pop up while the window is out of sight
        model.onNotice = { text ->
            if (!windowInSight()) tray.displayMessage("KOne", text, TrayIcon.MessageType.NONE)
        }
        // http(s) pages open in the browser; failures are ignored
        model.onBrowse = { page ->
            if (page.startsWith("http://") || page.startsWith("https://")) {
                runCatching { Desktop.getDesktop().browse(URI(page)) }
            }
        }
        // Callbacks are cleared so the model stops reaching a removed icon.
        onDispose {
            model.onNotice = {}
            model.onBrowse = {}
            SystemTray.getSystemTray().remove(tray)
        }
    }
}
