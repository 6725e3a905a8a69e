package cc.selnobex.kone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.WindowsShell
import cc.selnobex.kone.i18n.Strings
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.NodeWeather

import java.awt.CheckboxMenuItem
import java.awt.Font
import java.awt.Menu
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

// The system tray icon, its tooltip, and its popup menu.
@Composable
private fun Tray(model: AppModel, windowInSight: () -> Boolean, onOpen: () -> Unit, onPanel: () -> Unit, onQuit: () -> Unit) {
    if (!SystemTray.isSupported()) return
    // The icon follows the taskbar shade, which is read once and remembered.
    val dark = remember { WindowsShell.taskbarDark() }
    val tray = remember {
        TrayIcon(cc.selnobex.kone.ui.TrayIcon.image(NodeWeather.Rest, dark), "KOne").apply {
            isImageAutoSize = true
            addMouseListener(object : MouseAdapter() {
                // A left click opens the panel.
                override fun mouseClicked(e: MouseEvent) {
                    // Only the left button; other buttons are left to the popup menu.
                    if (e.button == MouseEvent.BUTTON1) onPanel()
                }
            })
        }
    }
    DisposableEffect(Unit) { trayEffect(tray, model, windowInSight, this) }

    val s = model.dashboard
    val online = s.connection == Connection.Online
    // Shows the rest image when offline or when no current node exists.
    val weather = if (online) s.current?.weather ?: NodeWeather.Rest else NodeWeather.Rest
    LaunchedEffect(weather, dark) { tray.image = cc.selnobex.kone.ui.TrayIcon.image(weather, dark) }
    // The delay key refreshes the tip when latency changes; the language key re-translates it.
    LaunchedEffect(s.current, online, s.current?.delay, Strings.language) {
        tray.toolTip = cc.selnobex.kone.ui.TrayIcon.tip(s.current, online)
    }
    // Rebuild the menu whenever anything it shows changes — that is what makes the ticks live.
    // The nodes list is keyed only on each node's id and name.
    val mode = model.tools.mode
    // Keyed on id and name pairs, so changes to other node fields such as delay do not rebuild the
    // menu.
    LaunchedEffect(s.nodes.map { it.id to it.name }, s.selected, s.connection, mode, Strings.language) {
        tray.popupMenu = PopupMenu().apply {
            font = java.awt.Font(if (Strings.chinese) "Microsoft YaHei UI" else "Segoe UI", java.awt.Font.PLAIN, 12)
            add(MenuItem(when (s.connection) {
                Connection.Online -> tr("Close")
                Connection.Connecting -> tr("Connecting")
                Connection.Idle -> tr("Connect")
            }).apply {
                // Disabled mid-connection and when there is no node to connect to.
                isEnabled = s.connection != Connection.Connecting && s.nodes.isNotEmpty()
                addActionListener { model.power() }
            })
            addSeparator()
            // The node submenu appears only when there is more than one node to choose from.
            if (s.nodes.size > 1) add(Menu(tr("Node")).apply {
                s.nodes.forEach { n ->
                    add(CheckboxMenuItem(n.caption, n.id == s.selected).apply {
                        // Any toggle picks this node; once s.selected changes, the rebuilt menu
                        // sets the ticks from it.
                        addItemListener { model.pickNode(n.id) }
                    })
                }
            })
            add(Menu(tr("Mode")).apply {
                // The first value is passed to pickMode; the second is translated for display.
                listOf("Rule" to "Rule", "Global" to "Global", "Direct" to "Direct").forEach { (m, label) ->
                    add(CheckboxMenuItem(tr(label), m == mode).apply {
                        addItemListener { model.pickMode(m) }
                    })
                }
            })
            addSeparator()
            add(MenuItem(tr("Open KOne")).apply { addActionListener { onOpen() } })
            add(MenuItem(tr("Quit")).apply { addActionListener { onQuit() } })
        }
    }
}
