package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules

// Adds the rule being edited; a blank text cancels, a rejected or incomplete rule marks the input wrong.
private fun addNewRule(
    onCancel: () -> Unit,
    onAdd: (Rule) -> Boolean,
    action: MutableState<String>,
    country: MutableState<String?>,
    text: MutableState<String>,
    kind: MutableState<String>,
    wrong: MutableState<Boolean>,
) {
    // For "via", the action comes from the picked country; with no country, or a null from
    // through, chosen is null and the input is marked wrong.
    val chosen = if (action.value == "via") country.value?.let { Rules.through(it) } else action.value
    // Blank text is checked first, so it cancels even when no action was chosen.
    if (text.value.isBlank()) {
        onCancel()
    } else if (chosen == null || !onAdd(Rule(kind.value, text.value, chosen))) {
        wrong.value = true
    }
}

// Hides the site input and clears what was typed.
private fun closeAddSite(open: MutableState<Boolean>, text: MutableState<String>, wrong: MutableState<Boolean>) {
    open.value = false
    text.value = ""
    wrong.value = false
}

// Where traffic that matches no rule goes: through the node or straight out.
@Composable private fun RowScope.UnmatchedChoices(state: RulesState, actions: RulesActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
        // The flag passed means straight out.
        val onThrough = remember(actions) { { actions.onUnmatched(false) } }
        val onDirect = remember(actions) { { actions.onUnmatched(true) } }
        Choice(tr("Through the node"), !state.unmatchedDirect, onThrough)
        Choice(tr("Straight out"), state.unmatchedDirect, onDirect)
    }
}

/**
 * Keyed on state too, because the lambda reads state.blockAds; keyed on actions alone it would
 * keep flipping a stale value.
 */
@Composable private fun RowScope.BlockAdsSwitch(state: RulesState, actions: RulesActions) =
    Switch(state.blockAds, tr("Block ads"), remember(actions, state) { { actions.onBlockAds(!state.blockAds) } })

// Takes a site off the bypass list.
private fun unbypass(actions: RulesActions, site: String) {
    actions.onBypass(site, false)
}
