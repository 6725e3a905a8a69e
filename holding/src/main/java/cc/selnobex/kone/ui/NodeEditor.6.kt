/*
 * Renders a form over a NodeDraft held in Compose state. Each Pick or Text callback replaces the
 * whole draft with a copy that changes one field, and that recomposes the form. Which rows appear
 * depends on the current security and transport values, so switching either one shows or hides the
 * matching rows.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.node.NodeForm
import java.util.Locale

// Editor for a single node: each field row edits the local draft state.
@Composable
fun NodeEditor(
    ink: Ink,
    initial: NodeDraft,
) {
    // remember has no key, so initial is read only on first composition; if a different initial is
    // passed later, the draft is not reset.
    var draft by remember { mutableStateOf(initial) }

    NodeStepScaffold(title = tr("Edit node")) {
        Field(ink, tr("Protocol")) {
            Pick("VLESS", draft.protocol == "vless") { draft = draft.copy(protocol = "vless") }
            Pick("VMess", draft.protocol == "vmess") { draft = draft.copy(protocol = "vmess") }
        }
        Field(ink, tr("Address")) {
            Text(draft.address, { draft = draft.copy(address = it) }, tr("Optional"), Modifier.weight(1f), mono = true)
            Spacer(Modifier.width(10.dp))
            // Non-digit characters are dropped as they are typed, so entering "44a3" stores "443";
            // the port can still be left empty.
            Text(draft.port, { draft = draft.copy(port = it.filter { c -> c.isDigit() }) }, "443", Modifier.width(110.dp), mono = true)
        }
        Field(ink, tr("Identity id")) {
            Text(draft.uuid, { draft = draft.copy(uuid = it) }, "UUID", Modifier.weight(1f), mono = true, secret = true)
        }
        Field(ink, tr("Name")) {
            Text(draft.nickname, { draft = draft.copy(nickname = it) }, "", Modifier.weight(1f))
        }
        Field(ink, tr("Security")) {
            Pick(tr("None"), draft.security == "none") { draft = draft.copy(security = "none") }
            Pick("TLS", draft.security == "tls") { draft = draft.copy(security = "tls") }
            Pick("REALITY", draft.security == "reality") { draft = draft.copy(security = "reality") }
        }
        // Hiding these rows does not clear sni, fingerprint, publicKey or shortId; copy carries
        // their old values forward when security changes away from reality.
        if (draft.security == "reality") {
            Field(ink, tr("SNI")) {
                Text(draft.sni, { draft = draft.copy(sni = it) }, tr("Optional"), Modifier.weight(1f), mono = true)
            }
            // Each FINGERPRINTS entry is destructured as (stored value, shown title); the draft
            // stores the value, and the title is only displayed.
            Field(ink, tr("Fingerprint")) { FINGERPRINTS.forEach { (value, title) -> Pick(title, draft.fingerprint == value) { draft = draft.copy(fingerprint = value) } } }
            Field(ink, tr("Public key")) { Text(draft.publicKey, { draft = draft.copy(publicKey = it) }, "", mono = true) }
            Field(ink, tr("Short ID")) { Text(draft.shortId, { draft = draft.copy(shortId = it) }, tr("Optional"), Modifier.width(200.dp), mono = true) }
        }
        Field(ink, tr("Transport")) {
            NodeForm.TRANSPORTS.forEach { t ->
                val label = if (t == "httpupgrade") "HTTPUpgrade" else t.uppercase(Locale.ROOT).replace("GRPC", "gRPC")
                Pick(label, draft.transport == t) { draft = draft.copy(transport = t) }
            }
        }
        // Transports other than these three get no extra row; host, path and serviceName stay in
        // the draft unchanged while hidden.
        if (draft.transport == "ws" || draft.transport == "httpupgrade") {
            Field(ink, tr("Host header")) {
                Text(draft.host, { draft = draft.copy(host = it) }, tr("Optional"), Modifier.weight(1f))
                Spacer(Modifier.width(18.dp))
                Label(tr("Path"), 13.sp, ink.soft)
                Spacer(Modifier.width(10.dp))
                Text(draft.path, { draft = draft.copy(path = it) }, "/", Modifier.weight(1f), mono = true)
            }
        } else if (draft.transport == "grpc") {
            Field(ink, tr("Service name")) {
                Text(draft.serviceName, { draft = draft.copy(serviceName = it) }, tr("Optional"), Modifier.weight(1f), mono = true)
            }
        }
    }
}
