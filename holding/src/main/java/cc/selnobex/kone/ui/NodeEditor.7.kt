package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft

// Editor fields for the service name, hops, obfuscation password and the up/down
// speed inputs. Each change handler reads the current draft and writes back a copy.
@Composable
private fun RowScope.serviceNameField(draftState: MutableState<NodeDraft>) {
    // The handler is remembered per state object and reads the draft when it is called, not when
    // it is composed, so each edit copies the latest draft rather than a stale one.
    Text(
        readDraft(draftState).serviceName,
        remember(draftState) { { value: String -> writeDraft(draftState, readDraft(draftState).copy(serviceName = value)) } },
        tr("Service name"),
        mono = true
    )
}

@Composable
private fun RowScope.hopsField(draftState: MutableState<NodeDraft>) {
    // Hops text is stored as typed, with no filtering here.
    Text(
        readDraft(draftState).hops,
        remember(draftState) { { value: String -> writeDraft(draftState, readDraft(draftState).copy(hops = value)) } },
        tr("Optional, as 20000-30000"),
        mono = true
    )
}

@Composable
private fun RowScope.obfsPasswordField(draftState: MutableState<NodeDraft>) {
    Text(
        readDraft(draftState).obfsPassword,
        remember(draftState) { { value: String -> writeDraft(draftState, readDraft(draftState).copy(obfsPassword = value)) } },
        tr("Salamander password, optional"),
        secret = true
    )
}

// Speed inputs keep only digits, at most six of them.
@Composable
private fun RowScope.speedFields(draftState: MutableState<NodeDraft>) {
    // Filtering happens before the cap, so pasting "1a2b3c4d5e6f7" stores "123456". The stored
    // value is at most 999999 and may be empty.
    Text(
        readDraft(draftState).up,
        remember(draftState) {
            { value: String -> val draft = readDraft(draftState); writeDraft(draftState, draft.copy(up = value.filter(Char::isDigit).take(6))) }
        },
        tr("Up Mbps"),
        modifier = Modifier.width(110.dp)
    )
    Spacer(Modifier.width(18.dp))
    // Same digit filter and cap as the up field.
    Text(
        readDraft(draftState).down,
        remember(draftState) {
            { value: String -> val draft = readDraft(draftState); writeDraft(draftState, draft.copy(down = value.filter(Char::isDigit).take(6))) }
        },
        tr("Down Mbps"),
        modifier = Modifier.width(110.dp)
    )
}
