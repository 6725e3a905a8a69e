/*
 * Starts the desktop app and ties its Compose windows, tray icon and shared flags together. main
 * sets the language from stored preferences, installs a crash handler and claims a single
 * instance, so a later launch ends at the claim while arguments reach this one through the inbox
 * channel. The application-level mainContent builds the model, settings and window state once and
 * owns the shown, panel, page, palette and menu flags, which the main window, tray icon and tray
 * panel all read and write. The window-level mainContent, WindowContent, screenContent and
 * PageContent choose what to draw, reading heavy model state through heldOutOfSight so it freezes
 * while the window is out of sight.
 */
@file:JvmName("MainKt")

package cc.selnobex.kone

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.Crashes
import cc.selnobex.kone.app.DnsLookup
import cc.selnobex.kone.app.Places
import cc.selnobex.kone.app.Preferences
import cc.selnobex.kone.app.Screen
import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.app.SingleInstance
import cc.selnobex.kone.app.WindowPlace
import cc.selnobex.kone.app.WindowsShell
import cc.selnobex.kone.city.Ambient
import cc.selnobex.kone.i18n.Strings
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Appearance
import cc.selnobex.kone.ui.Backdrop
import cc.selnobex.kone.ui.Command
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.DashboardActions
import cc.selnobex.kone.ui.DashboardState
import cc.selnobex.kone.ui.DashboardView
import cc.selnobex.kone.ui.Frame
import cc.selnobex.kone.ui.KeyView
import cc.selnobex.kone.ui.KoneTheme
import cc.selnobex.kone.ui.LocalAmbient
import cc.selnobex.kone.ui.LocalSoftware
import cc.selnobex.kone.ui.LocalStill
import cc.selnobex.kone.ui.LogView
import cc.selnobex.kone.ui.MenuItem
import cc.selnobex.kone.ui.Motion
import cc.selnobex.kone.ui.NetworkActions
import cc.selnobex.kone.ui.NodeWeather
import cc.selnobex.kone.ui.NodesActions
import cc.selnobex.kone.ui.NodesState
import cc.selnobex.kone.ui.NodesView
import cc.selnobex.kone.ui.Page
import cc.selnobex.kone.ui.Palette
import cc.selnobex.kone.ui.RulesActions
import cc.selnobex.kone.ui.RulesView
import cc.selnobex.kone.ui.SettingsActions
import cc.selnobex.kone.ui.SettingsView
import cc.selnobex.kone.ui.TitleBar
import cc.selnobex.kone.ui.ToolsActions
import cc.selnobex.kone.ui.ToolsState
import cc.selnobex.kone.ui.ToolsView
import cc.selnobex.kone.ui.TrayPanel
import cc.selnobex.kone.ui.UpdateState
import cc.selnobex.kone.ui.WithRail
import java.awt.CheckboxMenuItem
import java.awt.Cursor
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Menu
import java.awt.MouseInfo
import java.awt.Point
import java.awt.PopupMenu
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import javax.swing.JOptionPane
import kotlin.math.max
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel
import org.jetbrains.skia.Image

/**
 * Pages of the side rail, in display order. The palette labels the entry at index i as Ctrl+(i+1),
 * and NUMBERS holds six keys, one per entry here, so the two lists keep the same length and order.
 */
internal val RAIL = listOf(
    Page.Dashboard,
    Page.Nodes,
    Page.Rules,
    Page.Log,
    Page.Tools,
    Page.Settings,
)

/** The number keys One to Six. */
internal val NUMBERS = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six)

/**
 * Reads [read] while [inSight] holds; while it does not, keeps the value last read, once there
 * is one.
 */
@Composable
fun <T> heldOutOfSight(inSight: () -> Boolean, read: () -> T): State<T> {
    // A one-slot array instead of state: writing it inside derivedStateOf causes no recomposition,
    // and remember keeps it across recompositions. Null in the slot means nothing has been read
    // yet, so the first evaluation always calls read even out of sight; if read returns null, the
    // slot stays empty and read is called on every evaluation.
    val last = remember { arrayOfNulls<Any>(1) }
    // The derived state re-evaluates only when state it read last time changes. Out of sight, read
    // is not called, so the model state behind it is not tracked and the held value is returned
    // until inSight turns true. remember has no keys, so the inSight and read lambdas from the
    // first composition are kept for the life of this call site. The cast holds because only
    // values of T are stored.
    @Suppress("UNCHECKED_CAST")
    return remember { derivedStateOf { if (inSight() || last[0] == null) read().also { last[0] = it } else last[0] as T } }
}

/** The smallest window size. */
internal val MINIMUM = DpSize(960.dp, 620.dp)

/**
 * Preferences and the crash handler are set up before the single-instance claim, so even a launch
 * that ends at the claim records its crashes; only the launch that wins the claim reaches
 * application.
 */
fun main(args: Array<String>) {
    // Read before anything composes, so the language is set from the first frame.
    val initialPreferences = Preferences(Places.data)
    Strings.language = initialPreferences.language
    // Every uncaught failure is recorded first, whatever its thread, so a background crash leaves
    // a trace while the process keeps running.
    Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
        Crashes.record(failure)
        // Only a crash on the main thread ends the process.
        if (thread.name == "main") {
            // No dialog without a display; runCatching keeps a failure to show the dialog from
            // skipping the exit below, which ends the process with status 1.
            if (!GraphicsEnvironment.isHeadless()) {
                runCatching {
                    JOptionPane.showMessageDialog(
                        null,
                        "KOne stopped on an error it did not expect (${Crashes.summary(failure)}).\nStarting it again usually works. The details are in ${File(Places.data, "crashes.log")}.",
                        "KOne",
                        JOptionPane.ERROR_MESSAGE,
                    )
                }
            }
            exitProcess(1)
        }
    }
    // The first kone:// link among the arguments, or null.
    val link = args.firstOrNull { it.startsWith("kone://", ignoreCase = true) }
    // --tray anywhere among the arguments marks a launch at sign-in, which may start hidden in the
    // tray.
    val atSignIn = "--tray" in args
    // Arguments handed over by later launches, and the starting link.
    val inbox = Channel<String>(Channel.UNLIMITED)
    val instance = SingleInstance(Places.data)
    // The argument this launch gives to claim: its link first, else "tray" for a sign-in launch,
    // else "show".
    val mine = link ?: if (atSignIn) "tray" else "show"
    // When claim returns false this launch returns from main without opening any window. When it
    // wins, arguments from later launches arrive through the callback and are queued in inbox.
    if (!instance.claim(mine) { argument -> sendToInbox(inbox, argument) }) return
    // The starting link goes the same way as a handed-over one.
    if (link != null) inbox.trySend(link)
    // application keeps the process in the Compose loop until exitApplication is called, which
    // quit does.
    application {
        mainContent(inbox, initialPreferences, atSignIn, this)
    }
}

// The system tray icon, its tooltip, and its popup menu.
@Composable
private fun Tray(model: AppModel, windowInSight: () -> Boolean, onOpen: () -> Unit, onPanel: () -> Unit, onQuit: () -> Unit) {
    // Without tray support nothing is drawn and none of the effects below run, so the model's
    // onNotice and onBrowse hooks are not set from here.
    if (!SystemTray.isSupported()) return
    // The icon follows the taskbar shade, which is read once and remembered.
    val dark = remember { WindowsShell.taskbarDark() }
    // Created once per composition of Tray; the listeners capture onPanel and onOpen from that
    // first composition, so different lambdas passed later are not picked up.
    val tray = remember {
        // Starts on the resting image; the weather effect below sets the real one on first
        // composition.
        TrayIcon(cc.selnobex.kone.ui.TrayIcon.image(NodeWeather.Rest, dark), "KOne").apply {
            // Lets AWT scale the image to the tray's icon size.
            isImageAutoSize = true
            addMouseListener(object : MouseAdapter() {
                // A left click opens the panel.
                override fun mouseClicked(e: MouseEvent) {
                    if (e.button == MouseEvent.BUTTON1) onPanel()
                }
            })
            addActionListener { onOpen() }
        }
    }
    // Keyed on Unit, so the icon is added once; the returned TrayDisposer runs when Tray leaves
    // composition.
    DisposableEffect(Unit) { trayEffect(tray, model, windowInSight, this) }

    val s = model.dashboard
    val online = s.connection == Connection.Online
    // Online with a current node shows that node's weather, or Rest if it has none; online with no
    // current node, and every state other than Online, shows Rest.
    val weather = if (online) s.current?.weather ?: NodeWeather.Rest else NodeWeather.Rest
    // Keyed on weather and shade, so the image is rebuilt only when one of them changes, not on
    // each recomposition.
    LaunchedEffect(weather, dark) { tray.image = cc.selnobex.kone.ui.TrayIcon.image(weather, dark) }
    // The delay and language are keys too, so the tooltip refreshes when the node's latency or the
    // translation changes, not only when the node does.
    LaunchedEffect(s.current, online, s.current?.delay, Strings.language) {
        tray.toolTip = cc.selnobex.kone.ui.TrayIcon.tip(s.current, online)
    }
    // Rebuild the menu whenever anything it shows changes — that is what makes the ticks live.
    // The nodes list is keyed only on each node's id and name.
    val mode = model.tools.mode
    // Keying on id and name pairs rather than the node objects means changes to other node fields,
    // such as delay, leave the menu as it is.
    LaunchedEffect(s.nodes.map { it.id to it.name }, s.selected, s.connection, mode, Strings.language) {
        tray.popupMenu = PopupMenu().apply {
            // The menu font is chosen by the language, so Chinese captions use a font meant for
            // them.
            font = java.awt.Font(if (Strings.chinese) "Microsoft YaHei UI" else "Segoe UI", java.awt.Font.PLAIN, 12)
            add(java.awt.MenuItem(when (s.connection) {
                Connection.Online -> tr("Close")
                Connection.Connecting -> tr("Connecting")
                Connection.Idle -> tr("Connect")
            }).apply {
                // Disabled while connecting and when there are no nodes, so power is not reachable
                // from the tray in those states.
                isEnabled = s.connection != Connection.Connecting && s.nodes.isNotEmpty()
                addActionListener { model.power() }
            })
            addSeparator()
            // The node submenu appears only with two or more nodes; with one there is nothing to
            // pick.
            if (s.nodes.size > 1) add(Menu(tr("Node")).apply {
                s.nodes.forEach { n ->
                    add(CheckboxMenuItem(n.caption, n.id == s.selected).apply {
                        // Picks this node; the tick itself comes from s.selected when the menu is
                        // rebuilt.
                        addItemListener { model.pickNode(n.id) }
                    })
                }
            })
            add(Menu(tr("Mode")).apply {
                // Each pair is the mode value given to pickMode and the label given to tr, so only
                // the caption is translated while the value stays fixed.
                listOf("Rule" to "Rule", "Global" to "Global", "Direct" to "Direct").forEach { (m, label) ->
                    add(CheckboxMenuItem(tr(label), m == mode).apply {
                        addItemListener { model.pickMode(m) }
                    })
                }
            })
            addSeparator()
            add(java.awt.MenuItem(tr("Open KOne")).apply { addActionListener { onOpen() } })
            add(java.awt.MenuItem(tr("Quit")).apply { addActionListener { onQuit() } })
        }
    }
}

/** Puts the icon in the tray and routes the model's notices and pages through it while it stands. */
private fun trayEffect(tray: TrayIcon, model: AppModel, windowInSight: () -> Boolean, scope: DisposableEffectScope): DisposableEffectResult {
    // Called once from Tray's DisposableEffect, after the isSupported check there. Both model
    // hooks are replaced here, so whatever they held before is dropped.
    SystemTray.getSystemTray().add(tray)
    // notices only pop up while the window is out of sight
    model.onNotice = { text ->
        if (!windowInSight()) tray.displayMessage("KOne", text, TrayIcon.MessageType.NONE)
    }
    // http(s) pages open in the browser; failures are ignored
    model.onBrowse = { page ->
        if (page.startsWith("http://") || page.startsWith("https://")) {
            // Any scheme other than http or https is not opened at all.
            runCatching { Desktop.getDesktop().browse(URI(page)) }
        }
    }
    return TrayDisposer(model, tray)
}

/** Closes the model (which puts the system proxy back), quiets the city and leaves the application, which takes the tray icon with it. */
internal fun quit(ambient: Ambient, model: AppModel, application: ApplicationScope) {
    // Clearing mix first stops the city's sound before the model closes and the application exits.
    ambient.mix = null
    model.close()
    application.exitApplication()
}

// Start at 1280x800, shrunk to fit 92% of the usable screen area, but never below MINIMUM.
private fun firstSize(): DpSize {
    // maximumWindowBounds is the usable area of the default screen, with the taskbar left out.
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // Example: a 1366x728 usable area gives ratios 1, 0.98 and 0.837, so 0.837 and a window of
    // about 1071x670; a 1920x1040 area gives 1, 1.38 and 1.2, so ratio 1 and the full 1280x800.
    val ratio = minOf(
        1f,
        bounds.width * 0.92f / 1280f,
        bounds.height * 0.92f / 800f,
    )
    // The floor applies to each side on its own. Example: a 1024x700 area gives ratio 0.736 and
    // 942x589, which becomes 960x620, so on a small screen the window can exceed the 92% bound.
    val width = (1280f * ratio).coerceAtLeast(MINIMUM.width.value)
    val height = (800f * ratio).coerceAtLeast(MINIMUM.height.value)
    return DpSize(width.dp, height.dp)
}

// Invisible edge and corner strips that let an undecorated floating window be resized.
@Composable
private fun BoxScope.ResizeHandles(state: WindowState, window: Window) {
    // Maximized and fullscreen windows get no handles.
    if (state.placement != WindowPlacement.Floating) return
    // Each strip passes a direction per axis (-1 moves the left or top edge, 1 the right or
    // bottom, 0 leaves that axis alone) and an AWT Cursor type: 10 and 11 are the west and east
    // resize cursors, 8 and 9 north and south.
    Box(Modifier.align(Alignment.CenterStart).width(6.dp).fillMaxHeight().resizes(window, -1, 0, 10))
    Box(Modifier.align(Alignment.CenterEnd).width(6.dp).fillMaxHeight().resizes(window, 1, 0, 11))
    Box(Modifier.align(Alignment.TopCenter).height(6.dp).fillMaxWidth().resizes(window, 0, -1, 8))
    Box(Modifier.align(Alignment.BottomCenter).height(6.dp).fillMaxWidth().resizes(window, 0, 1, 9))
    // Corners are later children of the Box than the edge strips, so where they overlap a corner
    // is on top, takes the press and resizes diagonally; 6, 7, 4 and 5 are the NW, NE, SW and SE
    // resize cursors.
    Box(Modifier.align(Alignment.TopStart).size(14.dp).resizes(window, -1, -1, 6))
    Box(Modifier.align(Alignment.TopEnd).size(14.dp).resizes(window, 1, -1, 7))
    Box(Modifier.align(Alignment.BottomStart).size(14.dp).resizes(window, -1, 1, 4))
    Box(Modifier.align(Alignment.BottomEnd).size(14.dp).resizes(window, 1, 1, 5))
}

/**
 * Opens a modal native load dialog and returns only the chosen file's name, without its folder, or
 * null on cancel. The extension is checked again after the dialog because not every platform's
 * dialog applies the FilenameFilter.
 */
private fun pickProgram(owner: Frame): String? {
    val dialog = FileDialog(owner, "KOne", FileDialog.LOAD)
    dialog.file = "*.exe"
    dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(".exe", true) }
    dialog.isVisible = true
    val name = dialog.file ?: return null
    return if (name.endsWith(".exe", true)) name else null
}

/**
 * Returns true only when a folder and a name were chosen and the write succeeded; cancel and an
 * I/O failure both give false. writeText replaces an existing file's contents.
 */
private fun saveText(owner: Frame, name: String, text: String): Boolean {
    val dialog = FileDialog(owner, "KOne", FileDialog.SAVE)
    dialog.file = name
    dialog.isVisible = true
    val folder = dialog.directory ?: return false
    val file = dialog.file ?: return false
    return runCatching { File(folder, file).writeText(text) }.isSuccess
}

/**
 * 2 MiB; a larger file is refused before it is read.
 */
private const val TEXT_LIMIT = 2 * 1024 * 1024

/**
 * Null when no file comes back, when the file is over TEXT_LIMIT bytes, or when reading it fails.
 */
private fun pickText(owner: Frame): String? {
    val file = pickFile(owner) ?: return null
    if (file.length() > TEXT_LIMIT) return null
    return runCatching { file.readText() }.getOrNull()
}

// A saved window place counts only if it is big enough and its title area lies on some screen.
private fun onScreen(place: WindowPlace): Boolean {
    // Example: a place at (100, 50) sized 1200x800 is tested at the point (220, 68); if no screen
    // contains that point, for instance after a monitor is unplugged, the saved place is ignored
    // and the window opens at the default size, centered.
    if (place.width < 400 || place.height < 300) return false
    return GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .any { it.defaultConfiguration.bounds.contains(place.x + 120, place.y + 18) }
}

/**
 * object {} gives an anonymous class whose loader finds resources on the classpath; the leading
 * slash makes the name absolute, and a missing resource throws.
 */
private fun resource(name: String): ByteArray =
    object {}.javaClass.getResourceAsStream("/$name")?.use { it.readBytes() } ?: error("missing $name")

/**
 * Any clipboard failure, such as the clipboard being held by another program, is swallowed and
 * nothing is copied.
 */
internal fun copyText(text: String) {
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}

/**
 * Null when the clipboard holds no text or cannot be read; otherwise the text with surrounding
 * whitespace removed.
 */
fun clipboardText(): String? = runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()?.trim()

/**
 * trySend does not suspend, so this can be called from the claim callback outside any coroutine.
 */
private fun sendToInbox(inbox: Channel<String>, it: String) {
    inbox.trySend(it)
}

private fun isShown(shown: MutableState<Boolean>) = shown.value

private fun setShown(shown: MutableState<Boolean>, value: Boolean) { shown.value = value }

private fun setPage(page: MutableState<Page>, value: Page) { page.value = value }

private fun currentPage(page: MutableState<Page>) = page.value

private fun isStill(still: MutableState<Boolean>) = still.value

private fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) { menu.value = open }

private fun isShownAndVisible(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

// Show and restore the window so it comes to the foreground.
private fun restoreWindow(window: WindowState, shown: MutableState<Boolean>) {
    setShown(shown, true)
    // Clearing isMinimized after setting shown also brings back a window that was minimized rather
    // than hidden.
    window.isMinimized = false
}

private fun isShownAndVisible2(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

private fun isShownAndVisible3(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

private fun isShownAndVisible4(window: WindowState, shown: MutableState<Boolean>): Boolean =
    isShown(shown) && !window.isMinimized

private fun onPageSelected(page: MutableState<Page>, it: Page) = setPage(page, it)

/**
 * The transition scope is not used; the transform depends only on whether motion is turned off.
 */
private fun pageTransform(still: MutableState<Boolean>, transitionScope: AnimatedContentTransitionScope<*>): ContentTransform =
    Motion.page(isStill(still))

// Yank a short link to the clipboard.
private fun onCopyLink(model: AppModel, tag: String) {
    // The model builds the link text and hands it to copyText.
    model.copyLink(tag, ::copyText)
}

// Copy the shown list to the clipboard, one entry per line.
private fun onCopyList(shown: List<String>) {
    copyText(shown.joinToString("\n"))
}

/**
 * File and Screen imports get the AWT window as owner for what they open; the clipboard import
 * needs none.
 */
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
    // The callback is registered on the AWT window, and the check right after covers the renderer
    // already in use when the effect starts.
    with(thisWindow) {
        window.onRenderApiChanged(SoftwareCheck(window, software))
    }
    updateSoftwareRendering(thisWindow.window, software)
    return NoopDisposal()
}

/**
 * Puts the title bar's row inside WindowDraggableArea, so pressing and dragging on that row moves
 * the undecorated window.
 */
@Composable
private fun windowDraggable(thisWindow: FrameWindowScope, content: @Composable (RowScope.() -> Unit)) {
    val row: @Composable () -> Unit =
        { Row(content = content, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) }
    with(thisWindow) {
        WindowDraggableArea(content = row)
    }
}

/**
 * Each callback is remembered on its inputs, so TitleBar gets the same lambda objects across
 * recompositions until settings, window or model change.
 */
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
    TitleBar(
        onLanguage = remember(settings) { LanguagePicker(settings) },
        onMinimize = remember(window) { { window.isMinimized = true } },
        onMaximize = remember(window) {
            { window.placement = if (window.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized }
        },
        // On the dashboard with a tray available, closing only hides the window; otherwise it quits.
        onClose = remember(model, ambient, applicationScope) {
            {
                // shown is not a key, but it is the same MutableState object for the whole
                // application, so the remembered lambda still writes the live flag.
                if (model.screen == Screen.Dashboard && SystemTray.isSupported()) {
                    setShown(shown, false)
                } else {
                    quit(ambient, model, applicationScope)
                }
            }
        },
    ) { content -> windowDraggable(thisWindow, content) }
}

// The application-scope content that wires the main window, the tray, the settings model and
// the side panel together.
@Composable
private fun mainContent(
    inbox: Channel<String>,
    initial: Preferences,
    signInAtStartup: Boolean,
    application: ApplicationScope,
) {
    // Lives as long as the application composition; the model and the settings model are both
    // given it.
    val scope = rememberCoroutineScope()
    // The same instance main read at start-up, kept across recompositions.
    val preferences = remember { initial }
    val model = remember { AppModel(scope, preferences) }
    // Built once: a saved place is used only if onScreen accepts it; otherwise the size comes from
    // firstSize and the window is centered.
    val windowState = remember {
        val saved = preferences.window?.takeIf { onScreen(it) }
        val placement = if (saved?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating
        WindowState(
            placement = placement,
            size = if (saved != null) DpSize(saved.width.dp, saved.height.dp) else firstSize(),
            position = if (saved != null) WindowPosition(saved.x.dp, saved.y.dp) else WindowPosition.Aligned(Alignment.Center),
        )
    }
    // Keyed on a state object that never changes, so this starts once and runs until the
    // application composition ends.
    LaunchedEffect(windowState) { watchWindowPlacement(windowState, preferences) }
    // Start hidden in the tray only for a sign-in launch onto the dashboard while a tray is
    // available; otherwise show the main window right away.
    val shown = remember { mutableStateOf(!signInAtStartup || model.screen != Screen.Dashboard || !SystemTray.isSupported()) }
    // Whether the tray panel is open, and when it was last closed
    val panel = remember { mutableStateOf(false) }
    // 0 means the panel has never been closed, so the first tray click always opens it.
    val panelClosedAt = remember { mutableStateOf(0L) }
    // The active page and whether the palette is open
    val page = remember { mutableStateOf(Page.Dashboard) }
    val palette = remember { mutableStateOf(false) }
    // Whether the menu is open
    val menu = remember { mutableStateOf(false) }
    // The embedded app icon for the window
    val icon = remember { BitmapPainter(Image.makeFromEncoded(resource("kone.png")).toComposeImageBitmap()) }
    val ambient = remember { Ambient() }
    // Built once; its quit action and its show action, the same restoreWindow the tray uses, are
    // fixed at that point.
    val settings = remember {
        SettingsModel(
            scope,
            preferences,
            settingsQuitAction(ambient, model, application),
            { restoreWindow(windowState, shown) },
        )
    }
    // Starts from the system setting read now; the effect below is restarted whenever the
    // appearance setting changes.
    val systemDark = remember { mutableStateOf(WindowsShell.appsDark()) }
    LaunchedEffect(settings.state.appearance) { WatchSystemDark(settings, systemDark) }
    // Follow the appearance setting, and the system one while set to System
    val dark = when (settings.state.appearance) {
        Appearance.System -> systemDark.value
        Appearance.Light -> false
        Appearance.Dark -> true
    }
    // True while the system has animations turned off
    val still = remember { mutableStateOf(!WindowsShell.animations()) }
    // Keyed on Unit, so it runs for the life of the application composition.
    LaunchedEffect(Unit) { pollStill(still) }
    // A single coroutine reads the inbox for the whole application, so the starting link and
    // arguments from later launches are handled one at a time in arrival order.
    LaunchedEffect(Unit) { consumeInbox(inbox, model, windowState, shown) }
    // The key is the combined flag, so this restarts each time the window enters or leaves sight,
    // not on every change of shown or of minimizing alone.
    LaunchedEffect(shown.value && !windowState.isMinimized) { reportSeen(model, windowState, shown) }
    // A lambda rather than a value, so the tray's notice hook reads the state at the moment a
    // notice arrives instead of the value from this composition.
    val inSight: () -> Boolean = { isShownAndVisible(windowState, shown) }
    val onOpen: () -> Unit = { restoreWindow(windowState, shown) }
    // Example: the panel blurs closed at t=1000 because the icon was pressed, and the click
    // reaches here at t=1150, only 150 ms later, so it stays closed; a click at t=1500 opens it. A
    // click while the panel is open always closes it.
    val onPanel: () -> Unit = {
        // Toggle the status panel open/closed. Also suppress a reopen right after a blur-close,
        // so clicking the icon to dismiss doesn't immediately reopen the panel.
        if (panel.value || System.currentTimeMillis() - panelClosedAt.value > 400L) panel.value = !panel.value
    }
    val onQuit: () -> Unit = quitAction(ambient, model, application)
    // The tray is composed at application level, outside any window, so it stays while the main
    // window is hidden or out of composition.
    Tray(model, inSight, onOpen, onPanel, onQuit)
    // While true the main Window leaves composition; it is set by restWhenIdle, which is restarted
    // on every change of shown.
    val resting = remember { mutableStateOf(false) }
    LaunchedEffect(shown.value) { restWhenIdle(shown, resting) }
    // Leaving composition disposes the window and its effects; windowState, page, palette and menu
    // are held above, so they survive until the window returns.
    if (!resting.value) {
        // The same choice as the title bar's close button, applied to close requests coming from
        // the system.
        val onClose: () -> Unit = {
            if (model.screen == Screen.Dashboard && SystemTray.isSupported()) {
                shown.value = false
            } else {
                quit(ambient, model, application)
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
            onPreviewKeyEvent = ShortcutHandler(model, palette, page),
            onKeyEvent = EscapeMenuHandler(menu),
        ) {
            // The window-level overload of mainContent, chosen by its FrameWindowScope first
            // argument.
            mainContent(this, windowState, model, dark, settings, application, shown, page, ambient, still, menu, palette)
        }
    }

    // Tray panel: a small undecorated, always-on-top window
    if (panel.value) {
        // A fixed 360x420 in the bottom-right corner of the usable screen area, 12 away from
        // its edges.
        val work = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // Remembered only while the panel is open; closing drops it, and it is built again on the
        // next open.
        val panelState = remember { WindowState(size = DpSize(360.dp, 420.dp)) }
        // Example: a 1920x1040 usable area at (0, 0) places the panel at (1548, 608).
        val x = work.x + work.width - 360 - 12
        val y = work.y + work.height - 420 - 12
        // Set on every recomposition of this branch, so a change in the usable area is picked up
        // the next time it recomposes.
        panelState.position = WindowPosition(x.dp, y.dp)
        // focusable lets the panel take focus, so losing it lets the listener in panelContent
        // close the panel; Escape closes it through EscapeKeyHandler.
        Window(onCloseRequest = { panel.value = false }, state = panelState, title = "KOne", undecorated = true, resizable = false, focusable = true, alwaysOnTop = true, onKeyEvent = EscapeKeyHandler(panel)) {
            panelContent(dark, panel, panelClosedAt, still, model, windowState, ambient, application, shown, this)
        }
    }
}

/** The tray panel's window content: it closes when it loses focus. */
@Composable
private fun panelContent(
    dark: Boolean,
    panel: MutableState<Boolean>,
    panelClosedAt: MutableState<Long>,
    still: MutableState<Boolean>,
    model: AppModel,
    window: WindowState,
    ambient: Ambient,
    application: ApplicationScope,
    shown: MutableState<Boolean>,
    frameWindow: FrameWindowScope,
) {
    // Added once while the panel is composed and removed when it leaves; the listener writes panel
    // and panelClosedAt, which feed the 400 ms check in onPanel.
    DisposableEffect(Unit) { mainContent50Listener(frameWindow, panel, panelClosedAt, this) }
    // Uses the same dark and still flags as the main window.
    KoneTheme(dark, still.value) {
        CompositionLocalProvider(LocalStill provides still.value) {
            // The open callback closes the panel and restores the main window in one step.
            TrayPanel(
                model.dashboard, TrayPowerAction(model), { closePanelAndShow(window, panel, shown) },
                QuitAction(ambient, model, application), !still.value, model.tools.mode, PickModeAction(model),
            )
        }
    }
}

/**
 * The command palette's entries: site checks for the query, connection, nodes, modes,
 * tools, imports and page jumps.
 */
private fun commands(
    model: AppModel,
    query: String,
    scan: (() -> Unit)? = null,
    go: (Page) -> Unit,
): List<Command> = buildList {
    // Built afresh on each call from the current dashboard, so the labels follow the connection
    // and node list at the time of the query.
    val s = model.dashboard
    // A null from clean adds no site entries, and a non-null result still needs a dot in the raw
    // query, not in the cleaned site.
    DnsLookup.clean(query)?.let { site ->
        // Only a query with a dot counts as a site name.
        if (query.contains('.')) {
            // Both site entries switch to Tools first, so the result shows on that page.
            add(Command("Check $site", tr("Straight out and through nodes")) { go(Page.Tools); model.checkSite(site) })
            add(Command("Look up $site", tr("DNS, every way")) { go(Page.Tools); model.lookUp(site) })
        }
    }
    // Reads Connect only when Idle and Disconnect otherwise, Connecting included; the detail is
    // the current node's name, or empty without one.
    add(
        Command(
            if (s.connection == Connection.Idle) tr("Connect") else tr("Disconnect"),
            s.current?.name.orEmpty(),
        ) { model.power() },
    )
    // Pause entries appear only while Online; the argument is in minutes, as the labels say.
    if (s.connection == Connection.Online) {
        add(Command(tr("Pause for 15 minutes"), tr("Back on by itself")) { model.pause(15) })
        add(Command(tr("Pause for an hour"), tr("Back on by itself")) { model.pause(60) })
    }
    // Example detail: category "HK" with delay 80 gives "HK · 80 ms"; a node with neither has an
    // empty detail.
    s.nodes.forEach { node ->
        val detail = listOfNotNull(node.category, node.delay?.let { "$it ms" }).joinToString(" · ")
        add(Command("Use ${node.name}", detail) { go(Page.Dashboard); model.pickNode(node.id) })
    }
    // The mode value is untranslated and also builds the label, unlike the tray menu's translated
    // captions.
    listOf("Rule", "Global", "Direct").forEach { mode ->
        add(Command("Mode: $mode", tr("Tools")) { model.pickMode(mode) })
    }
    add(Command(tr("Connect with the virtual adapter"), tr("Tools")) { model.pickWay("Adapter") })
    add(Command(tr("Connect as the system proxy"), tr("Tools")) { model.pickWay("Proxy") })
    add(Command(tr("Run diagnosis"), tr("Tools")) { go(Page.Tools); model.diagnose() })
    add(Command(tr("Test all nodes"), tr("Nodes")) { go(Page.Nodes); model.testAll() })
    // Passes true, the same as the update button on the Rules page.
    add(Command(tr("Update category lists"), tr("Rules")) { go(Page.Rules); model.updateLists(true) })
    add(
        Command(tr("Import from clipboard"), tr("Nodes: links, Clash, sing-box or a QR picture")) {
            importClipboard(model)
        },
    )
    // Offered only when the caller can scan the screen.
    if (scan != null) {
        add(
            Command(
                tr("Scan a QR code on screen"),
                tr("Nodes or a subscription, from a page or a phone's screen"),
            ) { scan() },
        )
    }
    add(
        Command(tr("Import rules from clipboard"), tr("Rules: Clash or v2rayN")) {
            go(Page.Rules)
            // An empty or unreadable clipboard becomes an empty string handed to the model.
            model.importRulesFrom(clipboardText().orEmpty())
        },
    )
    // Example: Tools is fifth in RAIL, so its entry reads Ctrl+5.
    RAIL.forEachIndexed { i, p ->
        add(Command("Go to ${p.title}", "Page · Ctrl+${i + 1}") { go(p) })
    }
}

/**
 * Marks the window as software-rendered when its render API is a software one.
 */
internal fun updateSoftwareRendering(
    window: ComposeWindow,
    software: MutableState<Boolean>,
) {
    // Compares the render API's enum name by prefix, so every SOFTWARE kind counts as software.
    software.value = window.renderApi.name.startsWith("SOFTWARE")
}

/**
 * Drag-to-resize for one edge or corner, driving the AWT window's bounds directly. horizontal and
 * vertical give the edge that moves on each axis and multiply the pointer's travel; cursor is an
 * AWT Cursor type shown on hover.
 */
internal fun Modifier.resizes(
    window: Window,
    horizontal: Int,
    vertical: Int,
    cursor: Int,
): Modifier = this
    .pointerHoverIcon(PointerIcon(Cursor(cursor)))
    .pointerInput(window, horizontal, vertical) {
        // Bounds and pointer position at drag start; every drag event sizes from these rather than
        // from the previous event, using MouseInfo's screen coordinates, which stay steady while
        // the window moves under the pointer.
        var start: Rectangle? = null
        var anchor: Point? = null
        // Example: dragging the left edge of a 1000-wide window at x=200 right by 100 gives
        // w=1000+100*-1=900 and x=200+1000-900=300, so the right edge stays at 1200; a drag that
        // would bring w below 960 stops at 960 with x=240.
        detectDragGestures(
            onDragStart = { start = window.bounds; anchor = MouseInfo.getPointerInfo()?.location },
            onDrag = { change, _ ->
                change.consume()
                val o = start ?: return@detectDragGestures
                val a = anchor ?: return@detectDragGestures
                val p = MouseInfo.getPointerInfo()?.location ?: return@detectDragGestures
                val min = window.minimumSize
                val w = (o.width + (p.x - a.x) * horizontal).coerceAtLeast(max(min.width, MINIMUM.width.value.toInt()))
                val h = (o.height + (p.y - a.y) * vertical).coerceAtLeast(max(min.height, MINIMUM.height.value.toInt()))
                // Anchor the left and top edges when dragging them, so the opposite side stays put.
                window.setBounds(
                    if (horizontal < 0) o.x + o.width - w else o.x,
                    if (vertical < 0) o.y + o.height - h else o.y,
                    w,
                    h,
                )
            },
        )
    }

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
    // Any page not matched below, Dashboard included, draws the dashboard.
    when (page) {
        Page.Rules -> {
            // The bypass picker stores only the chosen program's file name, never its folder.
            RulesView(
                model.rulesPage,
                RulesActions(
                    SetBypassRef(model),
                    { pickProgram(window.window)?.let { model.setBypass(it, true) } },
                    AddSiteRef(model),
                    RemoveSiteRef(model),
                    SetBlockAdsRef(model),
                    AddRuleRef(model),
                    RemoveRuleRef(model),
                    MoveRuleRef(model),
                    { model.updateLists(true) },
                    { model.importRulesFrom(clipboardText().orEmpty()) },
                    SetUnmatchedRef(model),
                    SetRuleActionRef(model),
                    { model.copyRules(CopyTextRef) },
                ),
            )
        }
        Page.Tools -> {
            // tools.value may be a value held from before the window went out of sight.
            ToolsView(
                tools.value,
                ToolsActions(
                    PickModeRef(model),
                    PickWayRef(model),
                    SetBypassAltRef(model),
                    CloseConnectionRef(model),
                    DiagnoseRef(model),
                    { model.copyReport(CopyTextAltRef) },
                    ClearChecksRef(model),
                    LookUpRef(model),
                    ClearLookupRef(model),
                    ShowUsageRef(model),
                    CheckSiteRef(model),
                    KeepSiteRef(model),
                    ClearSiteRef(model),
                    SendSiteRef(model),
                    TakeAdviceRef(model),
                    DismissAdviceRef(model),
                ),
            )
        }
        Page.Nodes -> {
            NodesView(
                nodesPage.value,
                NodesActions(
                    PickNodeRef(model),
                    TestAllRef(model),
                    AddSubscriptionRef(model),
                    UpdateSubscriptionRef(model),
                    EditSubscriptionRef(model),
                    RemoveSubscriptionAction(model),
                    RemoveImportedAction2(model),
                    { tag -> onCopyLink(model, tag) },
                    ShowQrAction(model),
                    AddNodeRef(model),
                    EditNodeRef(model),
                    SaveNodeRef(model),
                    CancelNodeRef(model),
                    {
                        val links = model.exportLinks()
                        // With no nodes to export a notice appears instead of a save dialog.
                        if (links.isEmpty()) model.onNotice(tr("No nodes of yours to export"))
                        else saveText(window.window, "kone-nodes.txt", links)
                    },
                    TestSpeedRef(model),
                    { importClipboard(model) },
                    { importScreen(model, window.window) },
                    SyncManagedRef(model),
                ),
            )
        }
        Page.Log -> {
            // The copy callback gets the lines the view currently shows.
            LogView(
                model.logs,
                { shown -> onCopyList(shown) },
                { model.logs.clear() },
            )
        }
        Page.Settings -> {
            SettingsView(
                settings.state,
                SettingsActions(
                    PickLanguageRef(settings),
                    OpenActivationRef(model),
                    PickAppearanceRef(settings),
                    PickBackdropRef(settings),
                    SetSoundRef(settings),
                    SetAutostartRef(settings),
                    SetHotkeyRef(settings),
                    CheckRef(settings),
                    UpdateRef(settings),
                ),
                model.network,
                NetworkActions(
                    SetRemoteDnsRef(model),
                    SetDirectDnsRef(model),
                    SetIpv6Action(model),
                    SetFakeIpAction(model),
                    SetFailoverAction(model),
                    AddHostAction(model),
                    RemoveHostAction(model),
                    AddNameServerAction(model),
                    RemoveNameServerAction(model),
                    SetRegionAction(model),
                    {
                        // The notice appears only when the save succeeded; a cancel shows nothing.
                        val text = model.backup()
                        if (saveText(window.window, "kone-backup.json", text))
                            model.onNotice(tr("Backup saved. It holds your subscription links; keep it private."))
                    },
                    { pickText(window.window)?.let { model.onNotice(model.restore(it) ?: tr("That is not a KOne backup")) } },
                ),
            )
        }
        else -> {
            DashboardView(
                dashboard.value,
                DashboardActions(
                    PickTabAction(model),
                    PickNodeAction(model),
                    PowerAction(model),
                    { item -> onMenuItemPicked(model, window, item) },
                    RemoveImportedAction(model),
                    SignInAction(model),
                    { model.pause() },
                    CancelSignInAction(model),
                ),
                menuOpen.value,
                { onMenuToggled(menuOpen, it) },
                inSight && !stillFlag.value,
                settings.state.backdrop == Backdrop.City,
            )
        }
    }
}

@Composable
private fun screenContent(
    model: AppModel, inSight: Boolean, settings: SettingsModel, stillState: MutableState<Boolean>,
    pageState: MutableState<Page>, window: androidx.compose.ui.window.FrameWindowScope,
    nodesPageState: State<NodesState>, toolsState: State<ToolsState>, dashboardState: State<DashboardState>, menuState: MutableState<Boolean>,
) {
    // Key shows the key entry screen; Dashboard shows the rail with paged content.
    when (model.screen) {
        Screen.Key -> {
            val key = model.key
            // Remembered on model, so KeyView gets the same callback objects across
            // recompositions.
            val onKey = remember(model) { KeyTyper(model) }
            val onPrimary = remember(model) { ModelClaimer(model) }
            val onSecondary = remember(model) { UseOwnNodesRef(model) }
            // Drawing motion only while the window is in sight and animations are on.
            val drawIn = inSight && !isStill(stillState)
            // A null clipboard result types nothing.
            val onPaste: () -> Unit = remember(model) { { clipboardText()?.let { model.typeKey(it) } } }
            KeyView(key, onKey, onPaste, onPrimary, drawIn, onSecondary)
        }
        // Settings is passed as the only marked page, and only while an update is available.
        Screen.Dashboard ->
            WithRail(
                currentPage(pageState), { onPageSelected(pageState, it) }, RAIL,
                if (settings.state.update is UpdateState.Available) setOf(Page.Settings) else emptySet(),
            ) {
                val page = currentPage(pageState)
                // PageContent receives targetPage, so during a transition the outgoing and
                // incoming pages each draw their own content.
                AnimatedContent(targetState = page, transitionSpec = { pageTransform(stillState, this) }, label = "page") { targetPage ->
                    PageContent(
                        model = model, window = window, settings = settings, inSight = inSight,
                        nodesPage = nodesPageState, tools = toolsState,
                        dashboard = dashboardState, menuOpen = menuState,
                        stillFlag = stillState, scope = this@AnimatedContent, page = targetPage,
                    )
                }
            }
    }
}

/** Commands matching [query]; scanning imports a screen picture, going to a page selects it. */
private fun queryCommands(model: AppModel, window: FrameWindowScope, pageState: MutableState<Page>, query: String): List<Command> =
    commands(model, query, { importScreen(model, window.window) }, { setPage(pageState, it) })

@Composable
private fun WindowContent(settings: SettingsModel, inSight: Boolean, ambient: Ambient, page: MutableState<Page>, software: MutableState<Boolean>, still: MutableState<Boolean>, model: AppModel, thisWindow: FrameWindowScope, window: WindowState, thisApplication: ApplicationScope, shown: MutableState<Boolean>, nodesPage: State<NodesState>, tools: State<ToolsState>, dashboard: State<DashboardState>, menu: MutableState<Boolean>, palette: MutableState<Boolean>) {
    // The city's sound is only fed while it can actually be heard: sound on,
    // the city backdrop, the dashboard showing and the window in sight.
    val reactive = settings.state.sound &&
        settings.state.backdrop == Backdrop.City &&
        page.value == Page.Dashboard && inSight
    // still is forced on while out of sight, so animated content stops whenever the window cannot
    // be seen.
    CompositionLocalProvider(LocalSoftware provides software.value, LocalStill provides ((still.value || !inSight)), LocalAmbient provides (if (reactive) {
    ambient
    } else {
    null
    })) {
        Box {
            // Frame takes the title bar and the current screen as its two slots.
            Frame(
                { titleBarContent(settings, window, model, ambient, thisApplication, shown, thisWindow) },
                { screenContent(model, inSight, settings, still, page, thisWindow, nodesPage, tools, dashboard, menu) }
            )
            if (palette.value) {
                // The command source is remembered on model and window, so the palette keeps the
                // same lambda; closing only clears the flag.
                Palette(remember(model, thisWindow) {
                    { query: String -> queryCommands(model, thisWindow, page, query) }
                }, remember {
                    { palette.value = false }
                })
            }
            // Drawn last in the Box, so the handles lie above the content along the window's
            // edges.
            ResizeHandles(window, thisWindow.window)
        }
    }
}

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
    menu: MutableState<Boolean>,
    palette: MutableState<Boolean>
) {
    // Restarted whenever shown changes.
    LaunchedEffect(shown.value) { focusWhenShown(frameWindow, shown) }
    // Heavy state is only followed while the window can actually be seen
    val inSight = shown.value && !window.isMinimized
    // Each lambda reads shown and the window state at call time, so the derived state in
    // heldOutOfSight tracks visibility and updates when it changes.
    val windowShownFn1 = remember(window) { { shown.value && !window.isMinimized } }
    val dashboardFn = remember(model) { { model.dashboard } }
    // While hidden or minimized, dashboard, nodesPage and tools keep their last values, so model
    // changes do not recompose the hidden pages.
    val dashboard = heldOutOfSight(windowShownFn1, dashboardFn)
    val windowShownFn4 = remember(window) { { shown.value && !window.isMinimized } }
    val nodesPageFn = remember(model) { { model.nodesPage } }
    val nodesPage = heldOutOfSight(windowShownFn4, nodesPageFn)
    val windowShownFn7 = remember(window) { { shown.value && !window.isMinimized } }
    val toolsFn = remember(model) { { model.tools } }
    val tools = heldOutOfSight(windowShownFn7, toolsFn)
    // Derived from the held dashboard, so it too stops changing while out of sight.
    val online = dashboard.value.connection == Connection.Online
    val currentPage = page.value
    // Runs again whenever the page, the connection or visibility changes, so restoring a minimized
    // window while online on the Tools page watches the connections again.
    LaunchedEffect(currentPage, online, inSight) { updateConnectionWatch(model, online, inSight, page) }
    // False until the render API check in the effect below runs.
    val software = remember { mutableStateOf(false) }
    // Keyed on Unit, so the renderer is checked once per time this content enters composition,
    // and again whenever it changes.
    DisposableEffect(Unit) { renderApiEffect(frameWindow, software, this) }
    // Keyed on Unit, so it runs once each time this content enters composition.
    LaunchedEffect(Unit) { setMinimumWindowSize(frameWindow) }
    KoneTheme(dark, still.value) {
        WindowContent(settings, inSight, ambient, page, software, still, model, frameWindow, window, application, shown, nodesPage, tools, dashboard, menu, palette)
    }
}

/**
 * Returns a disposal that removes the same listener, so reopening the panel does not stack
 * listeners on a new window.
 */
private fun mainContent50Listener(
    frameWindow: FrameWindowScope,
    panel: MutableState<Boolean>,
    panelClosedAt: MutableState<Long>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Closes the panel when its window loses focus and remembers when that happened
    val listener = PanelWindowListener(panel, panelClosedAt)
    frameWindow.window.addWindowListener(listener)
    return WindowListenerDisposal(frameWindow, listener)
}

/**
 * The panel closes first, then the main window is shown and un-minimized, as restoreWindow does.
 */
private fun closePanelAndShow(
    window: WindowState,
    panel: MutableState<Boolean>,
    shown: MutableState<Boolean>
): Unit {
    panel.value = false
    shown.value = true
    window.isMinimized = false
}
