package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr

/**
 * openWith and openThrough only seed the add form on first composition, because the remembered
 * flag has no key. changingAt is applied again each time the rule list changes.
 */
@Composable
fun RulesView(state: RulesState, actions: RulesActions, openWith: String? = null, openThrough: Boolean = false, changingAt: Int? = null) {
    val ink = LocalInk.current
    // Open straight into the add form when something else asked for it.
    var adding by remember { mutableStateOf(openWith != null) }
    // The search text; empty shows every rule.
    var query by remember { mutableStateOf("") }
    val rules = state.rules
    // The rule being edited, reset to the requested one whenever the rule list changes.
    val changing = remember(rules) { mutableStateOf(changingAt) }

    Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 26.dp)) {
        // Settings for traffic no rule catches, and for the bundled lists.
        Column(Modifier.widthIn(max = 640.dp).fillMaxWidth()) {
            Line(tr("When nothing matches")) { noMatchOption(state, actions) }
            Line(tr("Block ads")) { blockAdsOption(state, actions) }
            Line(tr("Direct apps")) { directAppsOption(state, actions) }
            Line(tr("Direct sites")) { directSitesOption(state, actions) }
            Line(tr("Proxied sites")) { proxiedSitesOption(state, actions) }
        }
        // Header: title, count, search, list status and the actions.
        Row(
            Modifier.fillMaxWidth().padding(start = 0.dp, top = 22.dp, end = ROOM, bottom = 0.dp).height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title and how many rules there are.
            Label(tr("Rules"), 15.sp)
            Spacer(Modifier.width(14.dp))
            // This counts every rule, not only those matching the search.
            Label(state.rules.size.toString(), 15.sp, ink.soft, mono = true)
            Spacer(Modifier.width(22.dp))
            // Rules apply in order.
            if (rules.isNotEmpty()) Label(tr("First match wins"), 13.sp, ink.soft)
            // Search only for longer lists, or while a query is still set.
            if (state.rules.size > 8 || query.isNotEmpty()) {
                Spacer(Modifier.width(22.dp))
                Search(query) { query = it }
            }
            // This pushes the list status and the actions to the end of the row.
            Spacer(Modifier.weight(1f))
            // Status of the category lists, with a manual update.
            if (state.lists.isNotEmpty()) {
                // This is the oldest check time among lists that have one, so the label shows the
                // stalest list. It is null when no list has been checked, including when none has
                // a time.
                val refreshed = state.lists.values.mapNotNull { it.checked }.minOrNull()
                if (state.listsBusy) Busy(tr("Updating category lists"), 13.sp)
                else Label(
                    if (refreshed == null) tr("Category lists not downloaded yet") else "Category lists checked " + ago(state.now - refreshed),
                    13.sp,
                    ink.soft,
                )
                Spacer(Modifier.width(18.dp))
                // While an update runs, the press is disabled and the action is also guarded, so a
                // second update cannot start.
                Box(Modifier.height(34.dp).press(enabled = !state.listsBusy, radius = 8.dp) { if (!state.listsBusy) actions.onUpdateLists() }, contentAlignment = Alignment.Center) {
                    Label(tr("Update"), 14.sp, if (state.listsBusy) ink.soft else ink.ink, FontWeight.SemiBold)
                }
                Spacer(Modifier.width(22.dp))
            }
            // Import stays available even when there are no rules.
            Box(Modifier.height(34.dp).press(radius = 8.dp) { actions.onImportRules() }, contentAlignment = Alignment.Center) {
                Label(tr("Import"), 14.sp, ink.soft)
            }
            Spacer(Modifier.width(22.dp))
            // Copy the rule list.
            if (rules.isNotEmpty()) {
                Box(Modifier.height(34.dp).press(radius = 8.dp) { actions.onCopyRules() }, contentAlignment = Alignment.Center) {
                    Label(tr("Copy"), 14.sp, ink.soft)
                }
                Spacer(Modifier.width(22.dp))
            }
            // Pressing again while the form is open closes it.
            Box(Modifier.height(34.dp).press(radius = 8.dp) { adding = !adding }, contentAlignment = Alignment.Center) {
                Label(tr("Add rule"), 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        state.notice?.let { Label(it, 13.sp, ink.soft, modifier = Modifier.padding(bottom = 6.dp)) }
        // Opening from the header button starts the form on the "suffix" kind. Adding a rule or
        // cancelling closes the form.
        if (adding) NewRule(openWith ?: "suffix", state.countries, openThrough, onSet = { rule ->
            actions.onAddRule(rule)
            adding = false
        }) { adding = false }
        // Rules that match the query, with their positions in the full list.
        val shown = state.rules.withIndex().filter { it.value.matches(query) }
        // This shows only while a query is set. With no rules and no query, the empty state below
        // is shown instead.
        if (shown.isEmpty() && query.isNotEmpty()) Label(tr("No rule matches"), 13.sp, ink.soft, modifier = Modifier.padding(vertical = 10.dp))
        // End padding leaves room for the scrollbar.
        val listState = rememberLazyListState()
        Box(Modifier.fillMaxWidth().weight(1f).fadingEdges(listState, LocalInk.current.paper)) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(end = ROOM)) {
                ruleItems(shown, ink, state, changing, actions)
            }
            // Shown over the empty list until a rule exists or the add form is open.
            if (state.rules.isEmpty() && !adding) EmptyState(
                tr("No rules of your own yet"),
                tr("A rule sends a site, address, app, port or category through the node, straight out, blocked or through a country, in the order you set. Add one, or import rules from Clash or v2rayN."),
                Glyphs.rules,
            )
            // The scrollbar is drawn after the list so it sits on top, inside the end padding kept
            // free for it.
            InkScrollbar(listState, Modifier.align(Alignment.TopEnd))
        }
    }
}
