package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Categories
import cc.selnobex.kone.shared.ListStatus
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules

/**
 * One entry of the rules list: kind, match, action and reorder controls.
 * The way picker opens beneath the entry while [changing] holds its index.
 */
@Composable
internal fun LazyItemScope.RulesItemContent(
    items: List<IndexedValue<Rule>>,
    ink: Ink,
    state: RulesState,
    changing: MutableState<Int?>,
    actions: RulesActions,
    position: Int,
) {
    val indexed: IndexedValue<Rule> = items[position]
    val index: Int = indexed.index
    val rule: Rule = indexed.value

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .hairline(ink.hair, bottom = true),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.width(90.dp), contentAlignment = Alignment.TopStart) {
                // KINDS pairs each kind with its label. An unknown kind is shown as its raw text.
                Label(KINDS.firstOrNull { first -> first.first == rule.kind }?.second ?: rule.kind, 13.sp, ink.soft)
            }
            if (rule.kind == "set") {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A known category shows its title, with the raw value beside it in the softer
                    // colour. An unknown one shows only the raw value.
                    Label(Categories.title(rule.value) ?: rule.value, 13.sp)
                    if (Categories.title(rule.value) != null) {
                        Label(rule.value, 12.sp, ink.soft)
                    }
                    val status: ListStatus? = state.lists.get(rule.value)
                    if (status != null && (status.kept || status.error != null)) {
                        // A list that was not kept is reported over a failed update, and the error
                        // is named.
                        if (!status.kept) {
                            Label(tr("Not in use: {0}", status.error), 12.sp, color = NodeWeather.Cut.ink(ink.dark))
                        } else if (status.error != null) {
                            Label(tr("Update failed, using the last copy"), 12.sp, color = NodeWeather.Mist.ink(ink.dark))
                        }
                    } else {
                        if (state.listsBusy) {
                            Busy(tr("Downloading"), 12.sp, color = NodeWeather.Mist.ink(ink.dark))
                        } else {
                            Label(tr("Not downloaded yet"), 12.sp, color = NodeWeather.Mist.ink(ink.dark))
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(rule.value, 13.sp)
                    val region: String? = Rules.via(rule.action)
                    // Rules.via gives the region the action routes through. The note appears only
                    // when no country in state.countries matches it.
                    if (region != null && !state.countries.contains(region)) {
                        Label(
                            tr("No node there now; through the node in use"),
                            12.sp,
                            color = NodeWeather.Mist.ink(ink.dark),
                        )
                    }
                }
            }
            // A press stores this entry's index in changing, which opens the picker beneath it on
            // the next composition.
            Row(
                modifier =
                    Modifier.width(150.dp)
                        .height(32.dp)
                        .press(shape = 6.dp) { changing.value = index },
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Block actions are drawn in the Cut colour, and every other action in the plain
                // ink.
                val viaColor: Color =
                    if (rule.action == "block") {
                        NodeWeather.Cut.ink(ink.dark)
                    } else {
                        ink.ink
                    }
                Rules.via(rule.action)?.let { first -> Flag(first, 18.dp, 12.dp) }
                Label(actionTitle(rule.action), 13.sp, viaColor, FontWeight.SemiBold)
            }
            Row(
                modifier = Modifier.width(110.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Small("↑", tr("Move up"), recessed = index > 0) { actions.move(index, -1) }
                Small("↓", tr("Move down"), recessed = index < state.rules.lastIndex) {
                    actions.move(
                        index,
                        +1,
                    )
                }
                Small("×", tr("Remove rule")) { actions.remove(index) }
            }
        }
        // changing holds a single index, so only one entry shows the way picker at a time. Opening
        // another entry's picker closes this one.
        if (changing.value == index) {
            WayPicker(rule.action, state.countries) { action: String ->
                actions.changeAction(index, rule, action)
                // Clearing the index after a choice closes the picker. The new action is passed on
                // first, together with the rule as it was drawn.
                changing.value = null
            }
        }
    }
}
