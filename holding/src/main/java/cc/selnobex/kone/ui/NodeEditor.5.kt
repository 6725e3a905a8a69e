package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft

// Rows of the node editor form: method and alter ID, flow and security pickers,
// the server name field, and the ALPN field with the insecure switch.

@Composable
private fun RowScope.MethodAndAlterId(draft: MutableState<NodeDraft>, ink: Ink) {
    // Edits copy the whole draft, so other fields keep their values.
    Text(draft.value.method, { draft.value = draft.value.copy(method = it) }, hint = "auto", modifier = Modifier.width(160.dp))
    Spacer(Modifier.width(18.dp))
    Label(tr("Alter ID"), size = 13.sp, color = ink.soft)
    Spacer(Modifier.width(10.dp))
    Text(draft.value.alterId, { draft.value = draft.value.copy(alterId = it) }, modifier = Modifier.width(70.dp), hint = "0")
}

@Composable private fun RowScope.FlowPicks(draft: MutableState<NodeDraft>) {
    // Each FLOWS entry pairs a stored value with its title; a pick is marked when the draft's flow
    // equals that value.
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
    // Weight lets the ALPN field fill the row width left after the fixed-width label, spacers and
    // switch.
    Text(draft.value.alpn, { draft.value = draft.value.copy(alpn = it) }, modifier = Modifier.weight(1f), hint = "h2,http/1.1")
    Spacer(Modifier.width(18.dp))
    Label(tr("Allow insecure"), size = 13.sp, color = ink.soft)
    Spacer(Modifier.width(10.dp))
    Switch(draft.value.insecure, tr("Allow insecure")) {
        // The callback takes no new value, so the switch flips whatever the draft currently holds.
        draft.value = draft.value.copy(insecure = !draft.value.insecure)
    }
}
