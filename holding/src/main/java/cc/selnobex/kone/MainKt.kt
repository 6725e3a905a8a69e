package cc.selnobex.kone

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.DnsLookup
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Command
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.Page
import java.awt.Cursor
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import kotlin.math.max

/**
 * This order sets the page-jump labels, from Ctrl+1 for Dashboard to Ctrl+9 for Settings.
 */
private val RAIL = listOf(
    Page.Dashboard, Page.Nodes, Page.Rules, Page.Tools, Page.TCP, Page.Mesh,
    Page.Connections, Page.SelfHost, Page.Settings,
)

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
    val s = model.dashboard
    // Site entries need both a cleaned name and a dot in the raw query.
    DnsLookup.clean(query)?.let { site ->
        // Only a query with a dot counts as a site name.
        if (query.contains('.')) {
            add(Command("Check $site", tr("Straight out and through nodes")) { go(Page.Tools); model.checkSite(site) })
            add(Command("Look up $site", tr("DNS, every way")) { go(Page.Tools); model.lookUp(site) })
        }
    }
    // Every state other than Idle offers Disconnect.
    add(
        Command(
            if (s.connection == Connection.Idle) tr("Connect") else tr("Disconnect"),
            s.current?.name.orEmpty(),
        ) { model.power() },
    )
    // Pausing is offered only while online.
    if (s.connection == Connection.Online) {
        add(Command(tr("Pause for 15 minutes"), tr("Back on by itself")) { model.pause(15) })
        add(Command(tr("Pause for an hour"), tr("Back on by itself")) { model.pause(60) })
    }
    s.nodes.forEach { node ->
        val detail = listOfNotNull(node.category, node.delay?.let { "$it ms" }).joinToString(" · ")
        add(Command("Use ${node.name}", detail) { go(Page.Dashboard); model.pickNode(node.id) })
    }
    listOf("Rule", "Global", "Direct").forEach { mode ->
        add(Command("Mode: $mode", tr("Tools")) { model.pickMode(mode) })
    }
    add(Command(tr("Connect with the virtual adapter"), tr("Tools")) { model.pickWay("Adapter") })
    add(Command(tr("Connect as the system proxy"), tr("Tools")) { model.pickWay("Proxy") })
    add(Command(tr("Run diagnosis"), tr("Tools")) { go(Page.Tools); model.diagnose() })
    add(Command(tr("Test all nodes"), tr("Nodes")) { go(Page.Nodes); model.testAll() })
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
            model.importRulesFrom(clipboardText().orEmpty())
        },
    )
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
    software.value = window.renderApi.name.startsWith("SOFTWARE")
}

/**
 * horizontal and vertical scale the pointer delta per axis: -1 drags the left or top edge, 1 the
 * right or bottom, 0 leaves that axis alone. For example, with x 100, width 800 and horizontal -1,
 * moving 50 px left gives width 850 and x 50.
 */
internal fun Modifier.resizes(
    window: Window,
    horizontal: Int,
    vertical: Int,
    cursor: Int,
): Modifier = this
    .pointerHoverIcon(PointerIcon(Cursor(cursor)))
    .pointerInput(window, horizontal, vertical) {
        // The drag is measured in screen coordinates from the bounds and pointer taken at drag
        // start. Local positions would shift as the window itself moves.
        var start: Rectangle? = null
        var anchor: Point? = null
        // A drag step is skipped if either start value is missing or the pointer location is
        // unavailable. Size never goes below the larger of the window's minimum and MINIMUM.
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
