package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.node.NodeForm

/**
 * A getter rather than a stored list, so tr() runs on every read and the labels follow the current
 * language. The empty key is the "none" choice in each of these lists.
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
    val ink = LocalInk.current
    // Keyed on start: passing a different draft throws away unsaved edits and starts over, while
    // recompositions with the same start keep them.
    var draft by remember(start) { mutableStateOf(start) }
    // Derived from draft.type on every recomposition, so changing the kind shows or hides fields
    // at once. Each edit uses copy(), so values typed into fields that are now hidden stay in the
    // draft.
    val fields = NodeForm.fields(draft.type)

    Column(
        Modifier.fillMaxWidth()
            .padding(vertical = 10.dp)
            .hairline(ink.hair, bottom = true)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Label(if (editing) tr("Edit node") else tr("Add node"), 15.sp,
            weight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))

        // The kind can only be picked when adding a node. While editing, the type stays as it came
        // in start.
        if (!editing) Field(tr("Kind")) {
            SelectChips(TYPES, draft.type, { draft = draft.copy(type = it) }, labelOf = ::labelOf)
        }
        Field(tr("Name")) {
            TextRowField(draft.name, { draft = draft.copy(name = it) }, mono = true)
        }
        Field(tr("Server")) {
            TextRowField(draft.server, { draft = draft.copy(server = it) }, ink.accent, token = 12, mono = true)
        }
        if (fields.contains("uuid")) Field("UUID") {
            TextRowField(draft.uuid, { draft = draft.copy(uuid = it) }, token = 12, mono = true)
        }
        if (fields.contains("username")) Field(tr("User")) {
            TextRowField(draft.username, { draft = draft.copy(username = it) }, token = 12, mono = true)
        }
        if (fields.contains("password")) Field(tr("Password")) {
            TextRowField(draft.password, { draft = draft.copy(password = it) }, token = 12, mono = true)
        }

        if (draft.type == "shadowsocks") {
            Field(tr("Cipher")) {
                MenuSelect(CIPHERS.toChoices(), draft.cipher, { draft = draft.copy(cipher = it) }, mono = true)
            }
            Field(tr("Plugin")) {
                MenuSelect(PLUGINS.toChoices(), draft.plugin, { draft = draft.copy(plugin = it) }, mono = true)
            }
            // Shown only once a plugin is chosen, and the choices come from that plugin.
            if (draft.plugin.isNotEmpty()) Field(tr("Options")) {
                MenuSelect(pluginOptions(draft.plugin).toChoices(), draft.pluginOptions,
                    { draft = draft.copy(pluginOptions = it) }, mono = true, placeholder = " ")
            }
        }
        if (draft.type == "vmess") Field(tr("Encryption")) {
            TextRowField(draft.vmessEncryption, { draft = draft.copy(vmessEncryption = it) }, ink.accent,
                token = 12, mono = true)
        }

        if (fields.contains("flow")) Field(tr("Flow")) {
            MenuSelect(FLOWS.toChoices(), draft.flow, { draft = draft.copy(flow = it) }, mono = true)
        }

        val securities = NodeForm.securities(draft.type)
        if (securities.isNotEmpty()) Field(tr("Encryption")) {
            MenuSelect(securities.toChoices(), draft.security, { draft = draft.copy(security = it) }, mono = true)
        }

        // TLS settings appear either when the type always has TLS or when its encryption choice is
        // anything but "none".
        if (fields.contains("tls") || (securities.isNotEmpty() && draft.security != "none")) {
            Field("SNI") { TextRowField(draft.sni, { draft = draft.copy(sni = it) }, token = 12, mono = true) }
            Field("ALPN") { TextRowField(draft.alpn, { draft = draft.copy(alpn = it) }, ink.accent, token = 12, mono = true) }
            // hysteria2 and tuic get SNI and ALPN but no fingerprint choice.
            if (draft.type != "hysteria2" && draft.type != "tuic") {
                Field(tr("Fingerprint")) {
                    MenuSelect(FINGERPRINTS.toChoices(), draft.fingerprint, { draft = draft.copy(fingerprint = it) }, mono = true)
                }
            }
            // Reality keys need both the "reality" security and a type whose form lists a security
            // field.
            if (draft.security == "reality" && fields.contains("security")) {
                Field(tr("Public key")) {
                    TextRowField(draft.publicKey, { draft = draft.copy(publicKey = it) }, token = 12, mono = true)
                }
                Field(tr("Short ID")) {
                    TextRowField(draft.shortId, { draft = draft.copy(shortId = it) }, token = 12, mono = true)
                }
            }
        }

        // Transport select, plus a host or service field for the transports that take one.
        if (fields.contains("transport")) {
            Field(tr("Transport")) {
                MenuSelect(TRANSPORTS.toChoices(), draft.transport,
                    { draft = draft.copy(transport = it) }, mono = true)
            }
            // Transports not listed here add no extra field.
            when (draft.transport) {
                "ws", "http", "httpupgrade" -> Field(tr("Host")) {
                    TextRowField(draft.host, { draft = draft.copy(host = it) }, ink.accent, token = 12, mono = true)
                }
                "grpc" -> Field(tr("Service")) {
                    TextRowField(draft.serviceName, { draft = draft.copy(serviceName = it) }, token = 12, mono = true)
                }
            }
        }

        if (draft.type == "hysteria2") {
            Field(tr("Hop ports")) {
                TextRowField(draft.hopPorts, { draft = draft.copy(hopPorts = it) }, token = 12, mono = true)
            }
            Field(tr("Obfuscation")) {
                Row {
                    // The selector and the password share the row 9:16.
                    Box(Modifier.weight(9f)) {
                        MenuSelect(OBFS.toChoices(), draft.obfsType,
                            { draft = draft.copy(obfsType = it) }, mono = true)
                    }
                    Box(Modifier.weight(16f)) {
                        TextRowField(draft.obfsPassword, { draft = draft.copy(obfsPassword = it) },
                            token = 12, mono = true)
                    }
                }
            }
            Field(tr("Speed")) {
                Row {
                    // The two speed boxes get equal 13 shares around a narrow 3-share arrow label,
                    // so both inputs stay the same width.
                    Box(Modifier.weight(13f)) {
                        TextRowField(draft.upSpeed, { draft = draft.copy(upSpeed = it) },
                            token = 12, align = TextAlign.Center, mono = true)
                    }
                    Box(Modifier.weight(3f)) {
                        Label("↑↓", 12.sp, modifier = Modifier.fillMaxWidth())
                    }
                    Box(Modifier.weight(13f)) {
                        TextRowField(draft.downSpeed, { draft = draft.copy(downSpeed = it) },
                            token = 12, align = TextAlign.Center, mono = true)
                    }
                }
            }
        }

        if (draft.type == "tuic") {
            Field(tr("Congestion")) {
                MenuSelect(CONGESTIONS.toChoices(), draft.congestion,
                    { draft = draft.copy(congestion = it) }, mono = true)
            }
            Field(tr("UDP relay")) {
                MenuSelect(RELAYS.toChoices(), draft.udpRelay, { draft = draft.copy(udpRelay = it) }, mono = true)
            }
        }

        // Actions, indented to the field column.
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(110.dp))
            // Hands over the draft as it is now. While saving is true the button only shows a
            // "Checking" hint.
            Primary(tr("Save"), { onSave(draft) },
                keyHint = if (saving) tr("Checking") else null)
            Box(
                Modifier.height(34.dp).press(radius = 8.dp) { onCancel() },
                contentAlignment = Alignment.Center,
            ) { Label(tr("Cancel"), 14.sp, ink.soft) }
            // Shown only while an error is passed in. It sits at the end of the action row.
            error?.let { Label(it, 13.sp, NodeWeather.Cut.ink(ink.dark)) }
        }
    }
}
