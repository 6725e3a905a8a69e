/*
 * Draws the main dashboard as one Box: a full-size backdrop, a veil, then a fixed-width column of
 * controls on the left. Everything shown is read from DashboardState, and every tap goes to a
 * DashboardActions callback. The only state kept here is the list order; the import menu's open
 * flag belongs to the caller through menuOpen and onMenuOpen. The node list shows only the current
 * tab's nodes, sorted by the chosen order, with the selected one highlighted.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr

/**
 * The dashboard over its backdrop (the cities when [city], else the ink handscroll): the power
 * button and the connection, pause, the notices, the sign-in prompt and the account hint, then the
 * category tabs, the import menu and the node list of the current tab.
 */
@Composable
fun DashboardView(
    state: DashboardState,
    actions: DashboardActions,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    moving: Boolean,
    city: Boolean,
) {
    val ink = LocalInk.current
    val node = state.current
    val online = state.connection == Connection.Online
    // The weather follows the node in use only while online; otherwise it rests.
    val weather = if (online && node != null) node.weather else NodeWeather.Rest
    // The list order lives only here, starting at Listed, so it resets whenever this view leaves
    // composition.
    var order by remember { mutableStateOf(NodeOrder.Listed) }
    Box(Modifier.fillMaxSize()) {
        // This is drawn first, so the veil and the controls paint over it; the city backdrop
        // follows the current node's country.
        if (city) CityScroll(node?.country, Modifier.fillMaxSize(), moving) else Handscroll(Modifier.fillMaxSize(), moving)
        // Veil fading out to the right so the page stays readable over the backdrop
        Box(
            Modifier.width(680.dp).fillMaxHeight().background(
                Brush.horizontalGradient(
                    0f to ink.veil.copy(alpha = 0.96f),
                    0.7f to ink.veil.copy(alpha = 0.88f),
                    1f to ink.veil.copy(alpha = 0f),
                )))
        // The 520 dp column ends inside the 680 dp veil: its text stops at 480 dp, close to where
        // the fade from 0.88 to clear begins, at 0.7 of 680, about 476 dp.
        Column(
            Modifier.width(520.dp).fillMaxHeight().padding(horizontal = 40.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // One word serves both as the button's press label and as the heading beside it.
                val power = when (state.connection) {
                    Connection.Online -> tr("Disconnect")
                    Connection.Connecting -> tr("Connecting")
                    Connection.Idle -> tr("Connect")
                }
                Box(
                    Modifier.size(64.dp).clip(CircleShape).press(label = power, onClick = actions.onPower),
                    contentAlignment = Alignment.Center,
                ) {
                    // The ring and the power glyph share the 64 dp circle, with the glyph drawn on
                    // top.
                    ConnectionRing(state.connection, weather, 64.dp, moving)
                    Glyph(Glyphs.power, ink.ink, 22.dp, 2f)
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Label(power, 17.sp, weight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        WeatherGlyph(weather)
                        // Either part may be missing, and is then left out of the joined line.
                        Label(listOfNotNull(node?.caption, weather.word).joinToString("  ·  "), 13.sp, ink.soft, ellipsis = true)
                    }
                    // This line shows only while online. Seconds become h:mm:ss, so 3725 shows as
                    // 1:02:05; the exit, home and proxy parts appear only when set.
                    if (online) Label(
                        listOfNotNull(
                            state.exit?.let { tr("Exit {0}", it) },
                            "↓ %.0f kbps  ↑ %.0f kbps".format(state.downKbps, state.upKbps),
                            "%d:%02d:%02d".format(state.seconds / 3600, state.seconds / 60 % 60, state.seconds % 60),
                            tr("Home").takeIf { state.home },
                            tr("Through the system proxy").takeIf { state.proxied },
                        ).joinToString("  ·  "),
                        12.sp, ink.soft,
                    )
                }
            }
            // A pause in force shows its end in place of the button, and an idle connection shows
            // neither.
            if (state.pausedUntil != null) Label(tr("Paused until {0}", state.pausedUntil), 13.sp, ink.soft)
            else if (state.connection != Connection.Idle) Act(tr("Pause for 15 minutes"), actions.onPause)
            // Notices, the stand-in while failover holds, the account hint, each on a line of its own.
            listOfNotNull(
                state.notice,
                state.hint,
                state.standIn?.let { tr("Standing in: {0}", it) },
                state.expiry,
            ).forEach { Label(it, 13.sp, ink.soft) }
            // While waiting, a busy line replaces the sign-in action; cancel stays offered either
            // way.
            state.signIn?.let { signIn ->
                Column(Modifier.fillMaxWidth().hairline(ink.hair, top = true, bottom = true).padding(vertical = 8.dp)) {
                    Label(tr("This network needs you to sign in"), 14.sp, weight = FontWeight.SemiBold)
                    Label(signIn.page, 12.sp, ink.soft, ellipsis = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (signIn.waiting) Busy(tr("Waiting for the network to open"), 13.sp)
                        else Act(tr("Sign in"), actions.onSignIn)
                        Act(tr("Cancel"), actions.onCancelSignIn)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().hairline(ink.hair, bottom = true),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tabs take the spare width and scroll sideways, so the import action stays at
                // the row's end.
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    state.categories.forEach { c -> Pick(tr(c), c == state.tab) { actions.onTab(c) } }
                }
                if (state.canImport) Box {
                    // The menu's open flag belongs to the caller; this only toggles it, and
                    // dismissing the menu closes it.
                    Act(tr("Import")) { onMenuOpen(!menuOpen) }
                    // The menu has one entry for each MenuItem, and each entry hands its item to
                    // onMenu.
                    InkMenu(menuOpen, { onMenuOpen(false) }, MenuItem.entries.map { item -> item.title to { actions.onMenu(item) } })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Label(tr("Order"), 12.sp, ink.soft)
                // Picking an order only changes the local order, which re-sorts the list below.
                NodeOrder.entries.forEach { o -> Pick(o.title, o == order) { order = o } }
            }
            val nodes = state.nodes.filter { it.category == state.tab }.let { shown ->
                when (order) {
                    NodeOrder.Listed -> shown
                    // Untested nodes and tested ones without a delay both sort as Int.MAX_VALUE,
                    // after every measured node; sortedBy is stable, so those keep their listed
                    // order. Delays 120, untested and 80 sort as 80, 120, untested.
                    NodeOrder.Delay -> shown.sortedBy { if (it.tested) it.delay ?: Int.MAX_VALUE else Int.MAX_VALUE }
                    NodeOrder.Name -> shown.sortedBy { it.caption }
                }
            }
            // This box takes the column's remaining height, so the list scrolls within it.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by node id keeps each row with its node when the order changes.
                    items(nodes, key = { it.id }) { n ->
                        val on = n.id == state.selected
                        Row(
                            Modifier.fillMaxWidth().height(44.dp).press(selected = on) { actions.onNode(n.id) }
                                .background(if (on) ink.press else Color.Transparent).padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            WeatherSeal(n.weather, 20.dp, fontSize = 12f)
                            Label(n.caption, 14.sp, weight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                                modifier = Modifier.weight(1f), ellipsis = true)
                            // The delay shows only after a test, tinted by the node's weather.
                            if (n.tested) Label(delayText(n.delay), 13.sp, n.weather.ink(ink.dark))
                            // Only imported nodes can be removed from here.
                            if (n.imported) Box(Modifier.height(30.dp).press(label = tr("Remove")) { actions.onRemove(n.id) }
                                .padding(horizontal = 6.dp), contentAlignment = Alignment.Center) { Label("×", 15.sp, ink.soft) }
                        }
                    }
                }
                // The empty state is drawn over the list box when the current tab has no nodes,
                // even if other tabs have some.
                if (nodes.isEmpty()) EmptyState(tr("No nodes yet"), tr("Import nodes, or add a subscription on the Nodes page."), Glyphs.nodes)
            }
        }
    }
}

/** A text action. */
@Composable
private fun Act(text: String, onClick: () -> Unit) {
    // Actions and picks share the 34 dp height, so they line up in a row.
    Box(Modifier.height(34.dp).press(onClick = onClick), contentAlignment = Alignment.Center) {
        Label(text, 14.sp, weight = FontWeight.SemiBold)
    }
}

/** A tab or choice; the picked one is bold ink. */
@Composable
private fun Pick(name: String, on: Boolean, onClick: () -> Unit) {
    val ink = LocalInk.current
    // Unpicked ones use the soft ink at normal weight.
    Box(Modifier.height(34.dp).press(selected = on, onClick = onClick), contentAlignment = Alignment.Center) {
        Label(name, 13.sp, if (on) ink.ink else ink.soft, if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}
