/*
 * Draws the Nodes page from a NodesState snapshot and sends every press to a NodesActions
 * callback. The only state kept here is whether the subscription field is open, which header
 * editor is open, and the text typed into those forms. NodesView lays out the toolbar, the notice,
 * the optional forms and a lazy list in which each NodeSection adds a Source header followed by
 * its node rows. Forms learn their outcome from Boolean callbacks: true closes the form and false
 * marks it with an error, so the actions decide what is valid, not this page.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import java.time.Instant
import java.time.ZoneId

/**
 * The Nodes page: test all, import, export, the node editor and the QR code of a node of ours,
 * then each source (managed, imported, every subscription) with its nodes.
 */
@Composable
fun NodesView(state: NodesState, actions: NodesActions) {
    val ink = LocalInk.current
    // This flag lives only on this page, not in NodesState. The toolbar button toggles it, and it
    // also closes once onAddSubscription accepts a link. It starts closed whenever the page is
    // composed anew.
    var subscribing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 26.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // While a test-all run is active, a busy label replaces its button inside a box of the
            // same 34dp height as Act, so the toolbar keeps its height.
            if (state.testing) Box(Modifier.height(34.dp), contentAlignment = Alignment.Center) { Busy(tr("Testing")) }
            else Act(tr("Test all"), actions.onTest)
            Act(tr("Add node"), actions.onAddNode)
            Act(tr("Add subscription")) { subscribing = !subscribing }
            Act(tr("Import from clipboard"), actions.onImport)
            Act(tr("Scan a QR code on screen"), actions.onScan)
            Act(tr("Export links"), actions.onExport)
        }
        // An error notice is drawn in the Cut colour and any other notice in soft ink; a null
        // notice draws nothing.
        state.notice?.let { Label(it, 13.sp, if (state.noticeIsError) NodeWeather.Cut.ink(ink.dark) else ink.soft) }
        // The Boolean is passed back to Subscribe so it can mark a refused link, and the field
        // stays open while the result is false so the link can be corrected.
        if (subscribing) Subscribe { url -> actions.onAddSubscription(url).also { if (it) subscribing = false } }
        // The editor works in edit mode when the draft carries a tag and in add mode when the tag
        // is null. Its error and saving flags come from the state, so the actions own saving and
        // its outcome.
        state.editing?.let { e -> NodeEditor(e.draft, e.tag != null, e.error, e.saving, actions.onSaveNode, actions.onCancelNode) }
        // The QR panel shows the link of the node named in state.qr. Close clears it by passing
        // null to onQr, the same callback a node's QR code button calls with the node id.
        state.qr?.let { qr ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                QrCode(qr.link)
                Column {
                    Label(qr.name, 15.sp, weight = FontWeight.SemiBold)
                    Act(tr("Close")) { actions.onQr(null) }
                }
            }
        }
        // weight(1f) gives the box all the height left under the toolbar and forms. The list then
        // scrolls inside the page, and the empty-state message sits over it in the same box.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                // Sections and their nodes share one lazy list: each section adds a header item
                // keyed by its id, then one row per node.
                state.sections.forEach { section ->
                    item(key = section.id) { Source(section, actions) }
                    // Node keys join the section id and the node id, so one node id in two
                    // sections still gives distinct keys, as LazyColumn requires; e.g. section
                    // "s1" and node "n7" give "s1/n7".
                    items(section.nodes, key = { section.id + "/" + it.id }) { n ->
                        val on = n.id == state.selected
                        Row(
                            Modifier.fillMaxWidth().height(40.dp).press(selected = on) { actions.onUse(n.id) }.padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            WeatherSeal(n.weather, 20.dp, fontSize = 12f)
                            Label(n.caption, 14.sp, weight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                                modifier = Modifier.weight(1f), ellipsis = true)
                            n.protocol?.let { Label(it, 12.sp, ink.soft) }
                            // A missing direction shows a dash; e.g. down 12.345 and up null give
                            // "↓ 12.3  ↑ — Mbps".
                            n.speed?.let { s ->
                                Label("↓ %s  ↑ %s Mbps".format(s.down?.let { "%.1f".format(it) } ?: "—", s.up?.let { "%.1f".format(it) } ?: "—"), 12.sp, ink.soft)
                            }
                            // The delay label appears only once the node has been tested, and it
                            // takes its colour from the node's weather.
                            if (n.tested) Label(delayText(n.delay), 13.sp, n.weather.ink(ink.dark))
                            // Only the node whose id is in speedTesting shows the busy label;
                            // every other row keeps its Speed button.
                            if (state.speedTesting == n.id) Busy(tr("Speed test"), 12.sp)
                            else Act(tr("Speed")) { actions.onSpeed(n.id) }
                            // Only the nodes of ours can be edited, shared and removed.
                            if (section.kind == SourceKind.Imported) {
                                Act(tr("Edit")) { actions.onEditNode(n.id) }
                                Act(tr("Copy link")) { actions.onCopyLink(n.id) }
                                Act(tr("QR code")) { actions.onQr(n.id) }
                                Act(tr("Remove")) { actions.onRemoveNode(n.id) }
                            }
                        }
                    }
                }
            }
            // all() is true on an empty list, so the message also shows when there are no sections
            // at all. It is held back while the node editor is open.
            if (state.sections.all { it.nodes.isEmpty() } && state.editing == null) EmptyState(
                tr("No nodes yet"), tr("Add a subscription, import nodes or add one of your own."), Glyphs.nodes,
            )
        }
    }
}

/** A source's head: its name and state, and what can be done with it. */
@Composable
private fun Source(section: NodeSection, actions: NodesActions) {
    val ink = LocalInk.current
    // Keyed by the section id, so the open or closed state belongs to one section and restarts
    // closed if a different id takes this place.
    var editing by remember(section.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 18.dp).hairline(ink.hair, bottom = true).padding(bottom = 6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // Subscription titles are shown as they stand, while the titles of the other kinds go
            // through tr.
            Label(if (section.kind == SourceKind.Subscription) section.title else tr(section.title), 15.sp,
                weight = FontWeight.SemiBold, modifier = Modifier.weight(1f), ellipsis = true)
            // While the source is updating, the busy label replaces every header action, whatever
            // the kind.
            if (section.updating) Busy(tr("Updating"), 13.sp)
            else when (section.kind) {
                // Managed sources offer Sync only when canSync is set; imported sources have no
                // header actions at all.
                SourceKind.Managed -> if (section.canSync) Act(tr("Sync now"), actions.onSyncManaged)
                SourceKind.Subscription -> {
                    Act(tr("Update")) { actions.onUpdate(section.id) }
                    Act(tr("Edit")) { editing = !editing }
                    Act(tr("Remove")) { actions.onRemoveSubscription(section.id) }
                }
                SourceKind.Imported -> {}
            }
        }
        val zone = ZoneId.systemDefault()
        // Builds the grey info line from whichever facts are present. listOfNotNull drops the
        // missing ones, and the line is skipped when none remain, so a bare section shows no empty
        // row.
        listOfNotNull(
            section.info?.usage(),
            section.info?.expire?.let { tr("Expires {0}", Instant.ofEpochSecond(it).atZone(zone).toLocalDate()) },
            section.updated.takeIf { it > 0 }?.let {
                // expire is read as epoch seconds but updated as epoch milliseconds. With seconds
                // and nanoseconds zeroed, LocalDateTime.toString prints the date and
                // hours:minutes, and replacing 'T' gives the form yyyy-MM-dd HH:mm.
                tr("Updated {0}", Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime().withSecond(0).withNano(0).toString().replace('T', ' '))
            },
            section.hours.takeIf { section.kind == SourceKind.Subscription && it > 0 }?.let { tr("Every {0} hours", it) },
            section.left.takeIf { it > 0 }?.let { tr("{0} left out", it) },
            section.status,
        ).takeIf { it.isNotEmpty() }?.let { Label(it.joinToString("  ·  "), 12.sp, ink.soft) }
        // The section's error appears under the info line in the Cut colour.
        section.error?.let { Label(it, 12.sp, NodeWeather.Cut.ink(ink.dark)) }
        // The form's fields are remembered inside this branch. Closing the form drops the typed
        // text, and reopening it starts again from the section's current values.
        if (editing) {
            var name by remember { mutableStateOf(section.title) }
            var url by remember { mutableStateOf(section.url) }
            var hours by remember { mutableStateOf(section.hours.toString()) }
            var leaveOut by remember { mutableStateOf(section.leaveOut) }
            // The error mark is cleared as soon as the URL or the hours change, so the message
            // only reflects the last Save.
            var wrong by remember { mutableStateOf(false) }
            Input(tr("Name"), name) { name = it }
            Input(tr("URL"), url) { url = it; wrong = false }
            Input(tr("Update every (hours, 0: by hand)"), hours) { hours = it; wrong = false }
            Input(tr("Leave out (words)"), leaveOut) { leaveOut = it }
            if (wrong) Label(tr("Check the URL and the hours (0 to 720)"), 12.sp, NodeWeather.Cut.ink(ink.dark))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Act(tr("Save")) {
                    // Hours text that is not a whole number, blank included, is passed as -1
                    // rather than withheld, so onEdit decides whether to take it. A false result
                    // keeps the form open with the message; true closes it.
                    val ok = actions.onEdit(section.id, name, url, hours.trim().toIntOrNull() ?: -1, leaveOut)
                    wrong = !ok
                    if (ok) editing = false
                }
                Act(tr("Cancel")) { editing = false }
            }
        }
    }
}

/** The subscription link field; a link that is refused is marked. */
@Composable
private fun Subscribe(onAdd: (String) -> Boolean) {
    // This text is lost when NodesView closes the field, so each opening starts empty.
    var text by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Bottom) {
        Input(tr("Subscription URL or import link"), text) { text = it; wrong = false }
        // Trimming keeps stray spaces from a paste out of onAdd; the mark stays until the text is
        // edited.
        Act(tr("Add")) { wrong = !onAdd(text.trim()) }
    }
    if (wrong) Label(tr("That is not a subscription link"), 12.sp, NodeWeather.Cut.ink(LocalInk.current.dark))
}

/**
 * A titled single-line field that holds no text of its own: the caller keeps the value and must
 * write each change back through onChange, or typing has no effect.
 */
@Composable
private fun Input(title: String, value: String, onChange: (String) -> Unit) {
    val ink = LocalInk.current
    Column(Modifier.padding(vertical = 4.dp)) {
        Label(title, 12.sp, ink.soft)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = ink.ink, fontSize = 14.sp, fontFamily = Fonts.ui),
            cursorBrush = SolidColor(ink.ink),
            modifier = Modifier.width(420.dp).heightIn(min = 32.dp).hairline(ink.hair, bottom = true, width = 1.5.dp).padding(vertical = 6.dp),
        )
    }
}

/**
 * A text button: a 34dp-high pressable box with a 13sp semibold label centred in it.
 */
@Composable
private fun Act(text: String, onClick: () -> Unit) {
    Box(Modifier.height(34.dp).press(onClick = onClick), contentAlignment = Alignment.Center) {
        Label(text, 13.sp, weight = FontWeight.SemiBold)
    }
}
