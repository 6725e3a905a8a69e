/*
 * Draws the add or edit form for a proxy node in Compose and turns clicks and typing into new
 * NodeDraft copies. NodeEditor holds one MutableState<NodeDraft>, remembered per start draft, and
 * hands it to small row composables. Each row reads the current draft and writes back a copy with
 * one property changed, so every edit recomposes the form. Which rows appear depends on the
 * draft's type, transport and security, and on the field names NodeForm gives for the type. Save
 * passes the current draft to onSave, while error and saving come from the caller and only change
 * the action row.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.node.NodeForm

/**
 * Each of these option lists is a getter, so a new list is built and tr runs on every read. The
 * empty-string value is the "none" or "default" choice for its draft property.
 */
private val FINGERPRINTS: List<Pair<String, String>>
    get() = listOf(
        "" to tr("None"),
        "chrome" to "Chrome",
        "firefox" to "Firefox",
        "safari" to "Safari",
        "edge" to "Edge",
        "random" to tr("Random"),
    )

private val FLOWS: List<Pair<String, String>>
    get() = listOf(
        "" to tr("None"),
        "xtls-rprx-vision" to "Vision",
    )

private val PLUGINS: List<Pair<String, String>>
    get() = listOf(
        "" to tr("None"),
        "obfs-local" to "obfs",
        "v2ray-plugin" to "v2ray-plugin",
    )

private val CONGESTIONS: List<Pair<String, String>>
    get() = listOf(
        "" to tr("Default"),
        "bbr" to "BBR",
        "cubic" to "CUBIC",
        "new_reno" to "NewReno",
    )

private val RELAYS: List<Pair<String, String>>
    get() = listOf(
        "" to tr("Default"),
        "native" to tr("Native"),
        "quic" to "QUIC",
    )

@Composable
fun NodeEditor(
    start: NodeDraft,
    editing: Boolean,
    error: String?,
    saving: Boolean,
    onSave: (NodeDraft) -> Unit,
    onCancel: () -> Unit,
) {
    // Read once here and passed down to rows that take an Ink parameter; the other helpers read
    // LocalInk themselves.
    val ink = LocalInk.current
    // Keyed on start: passing a different draft throws away unsaved edits and starts over, while
    // recompositions with the same start keep them. The rows below edit the draft through state.
    val state = remember(start) { mutableStateOf(start) }
    var draft by state
    // Recomputed on every recomposition from the current type, so picking another kind changes the
    // visible rows at once.
    val fields = NodeForm.fields(draft.type)

    Column(
        Modifier.fillMaxWidth()
            .padding(vertical = 10.dp)
            .hairline(ink.hair, bottom = true)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One form serves both modes; only the title and the Kind row depend on editing.
        Label(if (editing) tr("Edit node") else tr("Add node"), 15.sp,
            weight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))

        // The kind can be chosen only while adding; an edited node keeps its type.
        if (!editing) Field(tr("Kind")) { TypeField(state) }
        Field(tr("Name")) { NameField(state) }
        Field(tr("Server")) { ServerPortField(state, ink) }
        if (fields.contains("uuid")) Field("UUID") { UuidField(state) }
        if (fields.contains("username")) Field(tr("User")) { UsernameField(state) }
        if (fields.contains("password")) Field(tr("Password")) { PasswordField(state) }

        // Cipher and plugin rows depend on the type name itself, not on NodeForm's field list.
        if (draft.type == "shadowsocks") {
            Field(tr("Cipher")) { CipherRow(state) }
            Field(tr("Plugin")) { PluginPicks(state) }
            // Shown only once a plugin is chosen; the options are that plugin's own text.
            if (draft.plugin.isNotEmpty()) Field(tr("Options")) { PluginOptionsField(state) }
        }
        // Only vmess gets the encryption and alter ID row, and it is labelled Encryption like the
        // security row below it.
        if (draft.type == "vmess") Field(tr("Encryption")) { MethodAndAlterId(state, ink) }

        if (fields.contains("flow")) Field(tr("Flow")) { FlowPicks(state) }

        val securities = NodeForm.securities(draft.type)
        // A type with no security choices gets no Encryption picker at all.
        if (securities.isNotEmpty()) Field(tr("Encryption")) { SecurityPicks(securities, state) }

        // The TLS rows appear when the type's field list has "tls", or when the type offers
        // securities and anything other than "none" is picked. For example, picking "none" hides
        // SNI and ALPN unless the type also lists "tls".
        if (fields.contains("tls") || (securities.isNotEmpty() && draft.security != "none")) {
            Field("SNI") { SniField(state) }
            Field("ALPN") { AlpnAndInsecure(state, ink) }
            if (draft.type != "hysteria2" && draft.type != "tuic") {
                // Fingerprint is left out for hysteria2 and tuic even when their TLS rows show;
                // each pick writes its value, and the "" pick clears it.
                Field(tr("Fingerprint")) { FINGERPRINTS.forEach { (value, title) -> Pick(title, draft.fingerprint == value) { draft = draft.copy(fingerprint = value) } } }
            }
            // Reality keys need both the "reality" security and a type whose form lists a security
            // field. Hiding these rows does not clear them: switching away from REALITY keeps
            // publicKey and shortId in the draft, because copy changes only security.
            if (draft.security == "reality" && fields.contains("security")) {
                Field(tr("Public key")) { Text(draft.publicKey, { draft = draft.copy(publicKey = it) }, "", mono = true) }
                Field(tr("Short ID")) { Text(draft.shortId, { draft = draft.copy(shortId = it) }, tr("Optional"), Modifier.width(200.dp), mono = true) }
            }
        }

        // Transport picks, plus a host and path or a service field for the transports that take
        // one.
        if (fields.contains("transport")) {
            Field(tr("Transport")) {
                NodeForm.TRANSPORTS.forEach { t ->
                    val label = if (t == "httpupgrade") "HTTPUpgrade" else t.uppercase(Locale.ROOT).replace("GRPC", "gRPC")
                    Pick(label, draft.transport == t) { draft = draft.copy(transport = t) }
                }
            }
            // Transports not listed here add no extra field. Fields of the transport not chosen
            // stay in the draft, as with security, so host, path and serviceName survive a switch.
            when (draft.transport) {
                "ws", "http", "httpupgrade" -> Field(tr("Host")) {
                    // Host and path share one row, each taking half the remaining width.
                    Text(draft.host, { draft = draft.copy(host = it) }, tr("Optional"), Modifier.weight(1f))
                    Spacer(Modifier.width(18.dp))
                    Label(tr("Path"), 13.sp, ink.soft)
                    Spacer(Modifier.width(10.dp))
                    // The "/" hint shows only while the path is empty; it is not written into the
                    // draft.
                    Text(draft.path, { draft = draft.copy(path = it) }, "/", Modifier.weight(1f), mono = true)
                }
                "grpc" -> Field(tr("Service")) { serviceNameField(state) }
            }
        }

        if (draft.type == "hysteria2") {
            Field(tr("Hop ports")) { hopsField(state) }
            Field(tr("Obfuscation")) { obfsPasswordField(state) }
            Field(tr("Speed")) { speedFields(state) }
        }

        // TUIC rows for congestion control and UDP relay mode, each with a "" default pick.
        if (draft.type == "tuic") {
            Field(tr("Congestion")) { congestionPicks(state) }
            Field(tr("UDP relay")) { relayPicks(state) }
        }

        // Actions, indented to the field column.
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Same 110 dp as the title column in Field, so the buttons line up with the inputs.
            Spacer(Modifier.width(110.dp))
            // Hands over the draft as it is at click time; nothing here stops a second Save while
            // saving is true.
            Primary(tr("Save"), { onSave(draft) },
                busy = if (saving) tr("Checking") else null)
            // A plain pressable box rather than a Primary button, so Cancel looks lighter than
            // Save.
            Box(
                Modifier.height(34.dp).press(corner = 8.dp) { onCancel() },
                contentAlignment = Alignment.Center,
            ) { Label(tr("Cancel"), 14.sp, ink.soft) }
            // The caller's error text sits after the buttons and disappears when error is null.
            error?.let { Label(it, 13.sp, NodeWeather.Cut.ink(ink.dark)) }
        }
    }
}

/**
 * One form row: a fixed 110 dp title column, then the content in a row that takes the rest of the
 * width and spaces its children by 16 dp.
 */
@Composable
private fun Field(title: String, content: @Composable RowScope.() -> Unit) {
    val ink = LocalInk.current
    Row(Modifier.fillMaxWidth().heightIn(min = 38.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(110.dp)) { Label(title, size = 13.sp, color = ink.soft) }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) { content() }
    }
}

/**
 * Single-line text input shared by every field. The caller owns the value and decides what
 * onChange stores, so filtering such as updatePort happens before state is written.
 */
@Composable
private fun RowScope.Text(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier.weight(1f),
    mono: Boolean = false,
    secret: Boolean = false,
) {
    val ink = LocalInk.current
    // secret swaps in PasswordVisualTransformation, which masks only the display; the draft still
    // holds the plain text.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(ink.ink, 13.sp, fontFamily = if (mono) Fonts.mono else Fonts.ui),
        modifier = modifier.height(32.dp).hairline(ink.hair, bottom = true, width = 1.5.dp),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(ink.ink),
        decorationBox = { field ->
            Box(Modifier.fillMaxSize().padding(horizontal = 10.dp), Alignment.CenterStart) {
                // The hint is drawn beneath the inner field and shown only while value is empty.
                TextField(value, hint, ink) { field() }
            }
        },
    )
}

/**
 * A selectable option drawn as a tab with an underline when picked.
 */
@Composable
private fun Pick(name: String, on: Boolean, onClick: () -> Unit) {
    val ink = LocalInk.current
    // enabled = !on makes the picked option ignore clicks, so clicking it again writes nothing.
    Box(
        Modifier
            .height(30.dp)
            .press(corner = 6.dp, role = Role.Tab, enabled = !on, onClick = onClick)
            .drawBehind { pickMark(on, ink) }
            .padding(horizontal = 2.dp),
        Alignment.Center,
    ) {
        Label(
            name, size = 13.sp, color = if (on) ink.ink else ink.soft,
            weight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Reads the current draft; the helpers below use it inside remembered lambdas so they see the
 * latest value when called.
 */
private fun draft(draft: MutableState<NodeDraft>) = draft.value

/**
 * Writes a whole new draft; callers build it with copy from the current value.
 */
private fun MutableState<NodeDraft>.set(value: NodeDraft) {
    this.value = value
}

// Switches the node type and resets security to the first one the type supports.
private fun MutableState<NodeDraft>.chooseType(type: String) {
    set(draft(this).copy(type = type, security = NodeForm.securities(type).firstOrNull() ?: "tls"))
}

@Composable
private fun RowScope.TypeField(draft: MutableState<NodeDraft>) {
    // FlowRow wraps the kinds onto more lines when they do not fit the row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for ((value, label) in NodeForm.TYPES) {
            // A choice shows as picked only while the draft's type equals its value; clicking goes
            // through chooseType instead of setting the type here.
            Pick(label, draft.value.type == value) { draft.chooseType(value) }
        }
    }
}

@Composable
private fun RowScope.NameField(draft: MutableState<NodeDraft>) {
    // The name is stored exactly as typed; the hint shows only while it is empty.
    Text(draft.value.name, { draft.value = draft.value.copy(name = it) }, tr("Shown in KOne"))
}

@Composable
private fun RowScope.ServerPortField(draft: MutableState<NodeDraft>, ink: Ink) {
    // The server hint shows an IP or a host name; the value is stored unfiltered.
    Text(
        draft.value.server,
        { draft.value = draft.value.copy(server = it) },
        hint = tr("203.0.113.1 or node.example.com"),
        modifier = Modifier.weight(1f),
    )
    Spacer(Modifier.width(18.dp))
    Label(tr("Port"), 13.sp, ink.soft)
    Spacer(Modifier.width(10.dp))
    // Port input goes through updatePort, which filters it before storing.
    Text(
        draft.value.port,
        { updatePort(draft, it) },
        hint = "443",
        modifier = Modifier.width(70.dp),
    )
}

@Composable
private fun RowScope.UuidField(draft: MutableState<NodeDraft>) {
    Text(
        draft.value.uuid,
        { draft.value = draft.value.copy(uuid = it) },
        hint = "00000000-0000-0000-0000-000000000000",
        mono = true,
    )
}

// Rows of the node editor form: vmess encryption and alter ID, flow and security pickers,
// the server name field, and the ALPN field with the insecure switch.

@Composable
private fun RowScope.MethodAndAlterId(draft: MutableState<NodeDraft>, ink: Ink) {
    // Goes through updateMethod and falls back to showing "auto" as a hint while empty.
    Text(draft.value.vmessEncryption, { updateMethod(draft, it) }, hint = "auto", modifier = Modifier.width(160.dp))
    Spacer(Modifier.width(18.dp))
    Label(tr("Alter ID"), size = 13.sp, color = ink.soft)
    Spacer(Modifier.width(10.dp))
    // Unlike the port, the alter ID is stored exactly as typed, letters included.
    Text(draft.value.alterId, { draft.value = draft.value.copy(alterId = it) }, modifier = Modifier.width(70.dp), hint = "0")
}

/**
 * Flow picks write the chosen value into the draft, and "" means no flow.
 */
@Composable private fun RowScope.FlowPicks(draft: MutableState<NodeDraft>) {
    FLOWS.forEach { (value, title) ->
        Pick(title, draft.value.flow == value) { draft.value = draft.value.copy(flow = value) }
    }
}

@Composable private fun RowScope.SecurityPicks(securities: List<String>, draft: MutableState<NodeDraft>) {
    securities.forEach { value ->
        val title = if (value == "none") tr("None") else value.uppercase().replace("REALITY", "Reality")
        Pick(title, draft.value.security == value) { draft.value = draft.value.copy(security = value) }
    }
}

@Composable private fun RowScope.SniField(draft: MutableState<NodeDraft>) {
    Text(draft.value.sni, { draft.value = draft.value.copy(sni = it) }, hint = tr("The server's name, if not the server"))
}

@Composable private fun RowScope.AlpnAndInsecure(draft: MutableState<NodeDraft>, ink: Ink) {
    Text(draft.value.alpn, { draft.value = draft.value.copy(alpn = it) }, modifier = Modifier.weight(1f), hint = "h2,http/1.1")
    Spacer(Modifier.width(18.dp))
    Label(tr("Allow insecure"), size = 13.sp, color = ink.soft)
    Spacer(Modifier.width(10.dp))
    // Flips the value read at click time rather than the value captured when the switch was drawn.
    Switch(draft.value.insecure, tr("Allow insecure")) {
        draft.value = draft.value.copy(insecure = !draft.value.insecure)
    }
}

// Editor fields for the service name, hops, obfuscation password and the up/down
// speed inputs. Each change handler reads the current draft and writes back a copy.
@Composable
private fun RowScope.serviceNameField(draftState: MutableState<NodeDraft>) {
    // The change handler is remembered per state object. This keeps it valid because it reads the
    // draft when called instead of capturing a value.
    Text(
        draft(draftState).serviceName,
        remember(draftState) { { value: String -> draftState.set(draft(draftState).copy(serviceName = value)) } },
        tr("Service name"),
        mono = true
    )
}

@Composable
private fun RowScope.hopsField(draftState: MutableState<NodeDraft>) {
    // Hop ports are free text; the hint shows the range form and nothing is checked here.
    Text(
        draft(draftState).hops,
        remember(draftState) { { value: String -> draftState.set(draft(draftState).copy(hops = value)) } },
        tr("Optional, as 20000-30000"),
        mono = true
    )
}

@Composable
private fun RowScope.obfsPasswordField(draftState: MutableState<NodeDraft>) {
    // Masked on screen; an empty value stays empty in the draft.
    Text(
        draft(draftState).obfsPassword,
        remember(draftState) { { value: String -> draftState.set(draft(draftState).copy(obfsPassword = value)) } },
        tr("Salamander password, optional"),
        secret = true
    )
}

// Speed inputs keep only digits, at most six of them.
@Composable
private fun RowScope.speedFields(draftState: MutableState<NodeDraft>) {
    // For example, typing "12a345678" stores "123456": the letter is dropped, then everything past
    // six digits.
    Text(
        draft(draftState).up,
        remember(draftState) {
            { value: String -> val current = draft(draftState); draftState.set(current.copy(up = value.filter(Char::isDigit).take(6))) }
        },
        tr("Up Mbps"),
        modifier = Modifier.width(110.dp)
    )
    Spacer(Modifier.width(18.dp))
    // The same filtering as the upload field, written to down instead of up.
    Text(
        draft(draftState).down,
        remember(draftState) {
            { value: String -> val current = draft(draftState); draftState.set(current.copy(down = value.filter(Char::isDigit).take(6))) }
        },
        tr("Down Mbps"),
        modifier = Modifier.width(110.dp)
    )
}

@Composable
private fun RowScope.congestionPicks(draftState: MutableState<NodeDraft>) =
    CONGESTIONS.forEach { (value, label) ->
        val d = draftState.value
        // d only decides which pick looks selected; the click handler reads the state again, so it
        // copies the latest draft.
        Pick(label, d.congestion == value) { draftState.value = draftState.value.copy(congestion = value) }
    }

@Composable
private fun RowScope.relayPicks(draftState: MutableState<NodeDraft>) =
    RELAYS.forEach { (value, label) ->
        val d = draftState.value
        // Same pattern as congestionPicks, for the udpRelay property.
        Pick(label, d.udpRelay == value) { draftState.value = draftState.value.copy(udpRelay = value) }
    }

// ── small building blocks ──

// Decoration around the inner text field: shows the hint while the value is empty.
@Composable
private fun TextField(
    value: String,
    hint: String,
    ink: Ink,
    field: @Composable () -> Unit,
) {
    // The hint and the field share one box aligned to the start, so the hint sits where the text
    // will be.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) Label(hint, 13.sp, ink.soft)
        field()
    }
}

// Underline drawn at the bottom edge of a selected pick.
private fun DrawScope.pickMark(on: Boolean, ink: Ink) {
    // A full-width bar 2 dp tall whose top edge is 2 dp above the bottom; nothing is drawn when
    // the pick is off.
    if (on) drawRect(ink.ink, topLeft = Offset(0f, size.height - 2.dp.toPx()), size = Size(size.width, 2.dp.toPx()))
}

@Composable
private fun RowScope.UsernameField(draftDelegate: MutableState<NodeDraft>) {
    // The delegate reads and writes draftDelegate.value, so this is the same state the rest of the
    // form edits.
    var draft by draftDelegate
    Text(draft.username, { draft = draft.copy(username = it) }, tr("Optional"))
}

@Composable
private fun RowScope.PasswordField(draftDelegate: MutableState<NodeDraft>) {
    var draft by draftDelegate
    // Only socks and http nodes get the "Optional" hint; other types show no hint.
    Text(
        draft.password, { draft = draft.copy(password = it) },
        if (draft.type == "socks" || draft.type == "http") tr("Optional") else "",
        secret = true,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.CipherRow(draftDelegate: MutableState<NodeDraft>) {
    // Ciphers wrap across lines, spaced a little tighter than the type picks.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        NodeForm.CIPHERS.forEach { cipher ->
            Pick(cipher, draftDelegate.value.cipher == cipher) {
                // Stores the cipher name exactly as NodeForm.CIPHERS lists it.
                draftDelegate.value = draftDelegate.value.copy(cipher = cipher)
            }
        }
    }
}

@Composable
private fun RowScope.PluginPicks(draftDelegate: MutableState<NodeDraft>) {
    PLUGINS.forEach { (value, title) ->
        Pick(title, draftDelegate.value.plugin == value) {
            // Choosing "" removes the plugin, and the editor then hides the Options row;
            // pluginOptions itself stays in the draft.
            draftDelegate.value = draftDelegate.value.copy(plugin = value)
        }
    }
}

@Composable
private fun RowScope.PluginOptionsField(draftDelegate: MutableState<NodeDraft>) {
    var draft by draftDelegate
    // The options are one free-text string shown in mono, and the hint gives the
    // semicolon-separated key=value form.
    Text(
        draft.pluginOptions, { draft = draft.copy(pluginOptions = it) },
        "obfs=http;obfs-host=example.com", mono = true,
    )
}

// vmess's encryption, which NodeForm writes as the outbound's security.
private fun updateMethod(draftDelegate: MutableState<NodeDraft>, it: String) {
    // Stored as typed, with no filtering.
    draftDelegate.value = draftDelegate.value.copy(vmessEncryption = it)
}

// Keeps only digits, at most five of them.
private fun updatePort(draftDelegate: MutableState<NodeDraft>, it: String) {
    // For example, "8a0x80" becomes "8080", and "123456" is cut to "12345".
    draftDelegate.value = draftDelegate.value.copy(port = it.filter(Char::isDigit).take(5))
}
