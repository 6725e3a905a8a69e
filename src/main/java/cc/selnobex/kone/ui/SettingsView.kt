/*
 * Draws the Settings page as a scrolling column of titled rows, each a Line whose controls sit at
 * its right end. App settings come from SettingsState and network settings from NetworkState, and
 * every change goes out through SettingsActions or NetworkActions. The page's own state is only
 * the licence toggle and the text being typed into its fields. Text fields use Ask, which hands
 * the trimmed text to a Boolean callback and marks a refusal. Hosts and name servers are added
 * through an empty Ask and listed below it as Entry rows, each with a remove button.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import cc.selnobex.kone.i18n.Language
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Region

/**
 * The Settings page: language, key, look, system, updates with their dot, the network settings,
 * backup and restore, and the licences.
 */
@Composable
fun SettingsView(state: SettingsState, actions: SettingsActions, network: NetworkState, net: NetworkActions) {
    val ink = LocalInk.current
    // The licence panel starts closed each time this page is composed.
    var licences by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 40.dp, vertical = 26.dp),
    ) {
        Line(tr("Language")) {
            // Only the System entry goes through tr; the other language labels are shown as they
            // stand, whatever the current language.
            Language.entries.forEach { l ->
                Choice(if (l == Language.System) tr(l.label) else l.label, l == state.language) { actions.onLanguage(l) }
            }
        }
        Line(tr("Invitation key")) { Act(tr("Enter a key"), actions.onActivate) }
        Line(tr("Appearance")) { Appearance.entries.forEach { a -> Choice(a.title, a == state.appearance) { actions.onAppearance(a) } } }
        Line(tr("Backdrop")) { Backdrop.entries.forEach { b -> Choice(b.title, b == state.backdrop) { actions.onBackdrop(b) } } }
        // Each switch hands back the opposite of the value it shows, so the actions receive the
        // new value rather than a toggle request.
        Line(tr("City sound")) { Switch(state.sound, tr("City sound")) { actions.onSound(!state.sound) } }
        Line(tr("Start with Windows")) {
            // A null autostart means the setting is not offered here, and a grey note replaces the
            // switch; the hotkey row below follows the same rule.
            state.autostart?.let { on -> Switch(on, tr("Start with Windows")) { actions.onAutostart(!on) } } ?: Label(tr("Not available here"), 13.sp, ink.soft)
        }
        Line(tr("Hotkey Ctrl+Alt+K")) {
            // When the hotkey is taken, the warning is shown beside the switch, not in place of
            // it.
            if (state.hotkeyTaken) Label(tr("Taken by another program"), 13.sp, NodeWeather.Cut.ink(ink.dark))
            state.hotkey?.let { on -> Switch(on, tr("Hotkey Ctrl+Alt+K")) { actions.onHotkey(!on) } } ?: Label(tr("Not available here"), 13.sp, ink.soft)
        }
        Line(tr("Version {0}", state.version)) {
            // Binding update lets the Available, Downloading and Failed branches read their
            // version, percent and message.
            when (val update = state.update) {
                UpdateState.Off -> Label(tr("Updates are off"), 13.sp, ink.soft)
                UpdateState.Idle -> Act(tr("Check for updates"), actions.onCheck)
                UpdateState.Checking -> Busy(tr("Checking"), 13.sp)
                UpdateState.Latest -> {
                    Label(tr("Up to date"), 13.sp, ink.soft)
                    Act(tr("Check for updates"), actions.onCheck)
                }
                is UpdateState.Available -> {
                    // A small round dot in the Cut colour marks an available update beside its
                    // button.
                    Box(Modifier.size(7.dp).background(NodeWeather.Cut.ink(ink.dark), CircleShape))
                    Act(tr("Update to {0}", update.version), actions.onUpdate)
                }
                is UpdateState.Downloading -> Busy(tr("Downloading {0}%", update.percent), 13.sp)
                UpdateState.Installing -> Busy(tr("Installing"), 13.sp)
                is UpdateState.Failed -> {
                    Label(update.message, 13.sp, NodeWeather.Cut.ink(ink.dark))
                    Act(tr("Check for updates"), actions.onCheck)
                }
            }
        }
        Line(tr("Remote DNS")) { Ask(network.remoteDns, tr("Set"), net.onRemoteDns) }
        Line(tr("Direct DNS")) { Ask(network.directDns, tr("Set"), net.onDirectDns) }
        Line(tr("Region")) {
            // Only two regions are offered. The marked one is whichever equals the stored region
            // after Region.clean.
            listOf(Region.CHINA to tr("China"), Region.GLOBAL to tr("Elsewhere")).forEach { (r, title) ->
                Choice(title, Region.clean(network.region) == r) { net.onRegion(r) }
            }
        }
        Line(tr("IPv6")) { Switch(network.ipv6, tr("IPv6")) { net.onIpv6(!network.ipv6) } }
        Line(tr("Fake IP")) { Switch(network.fakeIp, tr("Fake IP")) { net.onFakeIp(!network.fakeIp) } }
        Line(tr("Failover")) { Switch(network.failover, tr("Failover")) { net.onFailover(!network.failover) } }
        // Hosts and name servers start from an empty field and clear it after an accepted entry,
        // so the next one can be typed at once. Each accepted entry then appears below as an Entry
        // row.
        Line(tr("Hosts")) { Ask("", tr("Add"), net.onAddHost, clear = true) }
        network.hosts.forEach { h -> Entry("${h.name}  ${h.address}") { net.onRemoveHost(h) } }
        Line(tr("Name servers")) { Ask("", tr("Add"), net.onAddNameServer, clear = true) }
        network.nameServers.forEach { s -> Entry("${s.domain}  ${s.server}") { net.onRemoveNameServer(s) } }
        Line(tr("Backup")) {
            Act(tr("Back up to a file"), net.onExport)
            Act(tr("Restore from a file"), net.onImport)
        }
        Line(tr("Licences")) { Act(if (licences) tr("Hide") else tr("Show")) { licences = !licences } }
        // The licence panel follows as the last item of the column.
        if (licences) LicensesPanel()
    }
}

/** A field that hands its text on; a refused text is marked, an accepted one is cleared if [clear]. */
@Composable
private fun Ask(start: String, go: String, onGo: (String) -> Boolean, clear: Boolean = false) {
    val ink = LocalInk.current
    // Both states are keyed by start. When the shown value changes, e.g. a new DNS server is
    // stored, the field resets to it and any error mark is dropped.
    var text by remember(start) { mutableStateOf(start) }
    var wrong by remember(start) { mutableStateOf(false) }
    // The note, the field and the button are emitted into the caller's row, so they line up left
    // to right in that order.
    if (wrong) Label(tr("That entry is not valid"), 12.sp, NodeWeather.Cut.ink(ink.dark))
    BasicTextField(
        value = text,
        onValueChange = { text = it; wrong = false },
        singleLine = true,
        textStyle = TextStyle(color = ink.ink, fontSize = 14.sp, fontFamily = Fonts.ui),
        cursorBrush = SolidColor(ink.ink),
        modifier = Modifier.width(260.dp).hairline(ink.hair, bottom = true, width = 1.5.dp).padding(vertical = 6.dp),
    )
    Act(go) {
        wrong = !onGo(text.trim())
        // For the DNS fields clear is false, so accepted text stays in the field until the stored
        // value comes back as a new start.
        if (!wrong && clear) text = ""
    }
}

/** A listed entry with its remove button. */
@Composable
private fun Entry(text: String, onRemove: () -> Unit) {
    val ink = LocalInk.current
    // The 18dp start padding indents each entry under the row that adds it.
    Row(Modifier.fillMaxWidth().height(36.dp).padding(start = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(text, 13.sp, ink.soft, modifier = Modifier.weight(1f))
        // The button shows only ×, so the press carries a spoken Remove label.
        Box(Modifier.height(30.dp).press(label = tr("Remove"), onClick = onRemove).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
            Label("×", 15.sp, ink.soft)
        }
    }
}

/**
 * A settings row at least 60dp high with a hairline beneath it. The weighted spacer pushes the
 * controls to the right end, and content runs in RowScope so it can use row modifiers.
 */
@Composable
private fun Line(title: String, content: @Composable RowScope.() -> Unit) {
    val ink = LocalInk.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).hairline(ink.hair, bottom = true),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(title, 15.sp)
        Spacer(Modifier.weight(1f))
        content()
    }
}

/**
 * A selectable option: the chosen one is drawn in full ink and semibold and passes selected to
 * press; the others use soft ink.
 */
@Composable
private fun Choice(name: String, on: Boolean, onClick: () -> Unit) {
    val ink = LocalInk.current
    Box(Modifier.height(34.dp).press(selected = on, onClick = onClick), contentAlignment = Alignment.Center) {
        Label(name, 14.sp, if (on) ink.ink else ink.soft, if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * A text button: a 14sp semibold label in a 34dp-high pressable box.
 */
@Composable
private fun Act(text: String, onClick: () -> Unit) {
    Box(Modifier.height(34.dp).press(onClick = onClick), contentAlignment = Alignment.Center) {
        Label(text, 14.sp, weight = FontWeight.SemiBold)
    }
}
