package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.node.NodeForm

@Composable
private fun RowScope.UsernameField(draftDelegate: MutableState<NodeDraft>) {
    // Assigning to this delegated var writes back into the shared MutableState, so other fields
    // see the change.
    var draft by draftDelegate
    Text(draft.username, { draft = draft.copy(username = it) }, tr("Optional"))
}

@Composable
private fun RowScope.PasswordField(draftDelegate: MutableState<NodeDraft>) {
    var draft by draftDelegate
    Text(
        draft.password, { draft = draft.copy(password = it) },
        if (draft.type == "socks" || draft.type == "http") tr("Optional") else "",
        secret = true,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.CipherRow(draftDelegate: MutableState<NodeDraft>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        NodeForm.CIPHERS.forEach { cipher ->
            Pick(cipher, draftDelegate.value.method == cipher) {
                draftDelegate.value = draftDelegate.value.copy(method = cipher)
            }
        }
    }
}

@Composable
private fun RowScope.PluginPicks(draftDelegate: MutableState<NodeDraft>) {
    // Each entry pairs a stored value with a display title; the draft keeps the value, never the
    // title.
    PLUGINS.forEach { (value, title) ->
        Pick(title, draftDelegate.value.plugin == value) {
            draftDelegate.value = draftDelegate.value.copy(plugin = value)
        }
    }
}

@Composable
private fun RowScope.PluginOptionsField(draftDelegate: MutableState<NodeDraft>) {
    var draft by draftDelegate
    Text(
        draft.pluginOptions, { draft = draft.copy(pluginOptions = it) },
        "obfs=http;obfs-host=example.com", mono = true,
    )
}

private fun updateMethod(draftDelegate: MutableState<NodeDraft>, it: String) {
    draftDelegate.value = draftDelegate.value.copy(method = it)
}

// Keeps only digits, at most five of them.
private fun updatePort(draftDelegate: MutableState<NodeDraft>, it: String) {
    // Filtering runs before truncating, so "8a0b80" becomes "8080" and a pasted "1234567" becomes
    // "12345".
    draftDelegate.value = draftDelegate.value.copy(port = it.filter(Char::isDigit).take(5))
}
