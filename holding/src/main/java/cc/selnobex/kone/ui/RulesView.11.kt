package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Rule

// This file shows part of the RulesView screen's private helpers: the bypass, direct and
// proxied lines, the add-rule action, and the lazy list of shown rules.
// Used here, declared in other parts:
//   @Composable private fun Chips(names: List<String>, onRemove: (String) -> Unit, add: @Composable () -> Unit)
//   @Composable private fun AddSite(onAdd: (String) -> Boolean)
//   private fun setAdding(adding: MutableState<Boolean>, value: Boolean)
//   private fun setQuery(query: MutableState<String>, value: String)
//   private fun setKind(kind: MutableState<String>, value: String)
//   private fun setWrong(wrong: MutableState<Boolean>, value: Boolean)
//   private fun onBypassRemove(actions: RulesActions, name: String)

/* ── Bypass line: programs that skip the tunnel + add ──────────────────────── */
@Composable private fun RowScope.bypassLine(st: RulesState, a: RulesActions) {
    // remember(a) keeps one callback instance while the actions object is unchanged, so
    // recomposition does not hand Chips a new lambda; a new actions object rebuilds it.
    Chips(st.bypass, remember(a) { { name: String -> onBypassRemove(a, name) } }) {
        Box(
            Modifier.height(30.dp).press(radius = 8.dp, onClick = a.onAddProgram),
            contentAlignment = Alignment.Center,
        ) { Label(tr("Add"), 14.sp, weight = FontWeight.SemiBold) }
    }
}
/* ── Direct line: hostnames that go straight out (chips + add) ─────────────── */
@Composable private fun RowScope.directLine(st: RulesState, a: RulesActions) {
    // true files the hostname as direct; removal shares onRemoveSite with the proxied line.
    Chips(st.direct, a.onRemoveSite) { AddSite(remember(a) { { name: String -> a.onAddSite(name, true) } }) }
}
/* ── Proxied line: hostnames that tunnel (chips + add) ─────────────────────── */
@Composable private fun RowScope.proxiedLine(st: RulesState, a: RulesActions) {
    // false files the hostname as proxied.
    Chips(st.proxied, a.onRemoveSite) { AddSite(remember(a) { { name: String -> a.onAddSite(name, false) } }) }
}

/* ── Filter search box ─────────────────────────────────────────────────────── */
private fun onQueryChange(query: MutableState<String>, v: String) {
    setQuery(query, v)
}

/* Adds a rule and closes the add form once the rule was accepted. */
private fun addRule(a: RulesActions, adding: MutableState<Boolean>, rule: Rule): Boolean {
    // A rejected rule leaves the form open so the entry is not lost; the result is passed back to
    // the caller.
    val ok = a.onAddRule(rule)
    if (ok) { setAdding(adding, false) }
    return ok
}

/**
 * Keys come from each entry's index, so rows keep their identity while the filter hides others;
 * Compose rejects duplicate keys, so each index must be unique in shown.
 */
private fun LazyListScope.shownItems(
    shown: List<IndexedValue<Rule>>, ink: Ink, st: RulesState, changing: MutableState<Int?>, a: RulesActions,
) = items(items = shown, key = { it.index }) { e ->
    RulesViewItem(shown, ink, st, changing, a, e)
}

/* Picking a kind clears the error flag. */
private fun pickKind(kind: MutableState<String>, wrong: MutableState<Boolean>, v: String) {
    setKind(kind, v)
    // The error flag is cleared only after the new kind is stored.
    setWrong(wrong, false)
}
