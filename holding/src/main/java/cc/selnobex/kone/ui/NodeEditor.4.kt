package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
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
import cc.selnobex.kone.node.NodeForm

@Composable
private fun RowScope.TypeField(draft: MutableState<NodeDraft>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for ((value, label) in NodeForm.TYPES) {
            // A choice shows as picked only while the draft's type equals its value; clicking goes
            // through selectType instead of setting the type here.
            Pick(label, draft.value.type == value) { selectType(value, draft) }
        }
    }
}

@Composable
private fun RowScope.NameField(draft: MutableState<NodeDraft>) {
    // Each edit writes a new copy of the draft back into the state.
    Text(draft.value.name, { draft.value = draft.value.copy(name = it) }, tr("Shown in KOne"))
}

@Composable
private fun RowScope.ServerPortField(draft: MutableState<NodeDraft>, ink: Ink) {
    // Weight 1f lets the server field fill whatever the spacers and the fixed 70 dp port field
    // leave.
    Text(
        draft.value.server,
        { draft.value = draft.value.copy(server = it) },
        hint = tr("203.0.113.1 or node.example.com"),
        modifier = Modifier.weight(1f),
    )
    Spacer(Modifier.width(18.dp))
    Label(tr("Port"), 13.sp, ink.soft)
    Spacer(Modifier.width(10.dp))
    Text(
        draft.value.port,
        // Keeps digits only, at most five of them.
        { draft.value = draft.value.copy(port = it.filter(Char::isDigit).take(5)) },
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
