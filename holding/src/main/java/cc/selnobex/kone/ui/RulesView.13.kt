package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.countryTitle
import cc.selnobex.kone.shared.Categories
import cc.selnobex.kone.shared.Countries
import cc.selnobex.kone.shared.Rules

/** The way picker: every action except "via", then one pill per country to route through. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WayPicker(action: String, countries: List<String>, onPick: (String) -> Unit) {
    // The country the current action routes through, if any.
    val now = Rules.countryOf(action)
    Column {
        FlowRow {
            // "via" is left out here; the country pills below stand in for it, one per route.
            ACTIONS.filter { it.first != "via" }.forEach { (value, title) ->
                Pill(title, null, value == action) { onPick(value) }
            }
            // The current country stays pickable even when it isn't in the offered list.
            (countries + listOfNotNull(now)).distinct().forEach { code ->
                Pill(countryTitle(Countries.byCode(code)?.en ?: code), code, code == now) {
                    // The pick is the action Rules.through builds for the country, not the bare
                    // code.
                    onPick(Rules.through(code))
                }
            }
        }
    }
}

/**
 * Unlike WayPicker, the list is shown as given: duplicates repeat, and a picked code absent from
 * it gets no pill.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CountryPicker(countries: List<String>, picked: String?, onPick: (String) -> Unit) {
    Column {
        FlowRow {
            // A code that Countries does not know is titled by the code itself.
            countries.forEach { code ->
                Pill(countryTitle(Countries.byCode(code)?.en ?: code), code, code == picked) {
                    onPick(code)
                }
            }
        }
    }
}

/** All categories, one flowing row of chips per group; the picked one is drawn inverted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Catalog(picked: String?, onPick: (String) -> Unit) {
    val ink = LocalInk.current
    Column {
        // Groups keep their first-appearance order in Categories.ALL; each gets its own row, so
        // two groups never share a line.
        Categories.ALL.map { it.group }.distinct().forEach { group ->
            FlowRow {
                Categories.ALL.filter { it.group == group }.forEach { category ->
                    val on = category.name == picked
                    // The 14.dp corner is half the 28.dp height, so each chip ends in a full
                    // semicircle.
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (on) ink.ink else ink.press)
                            .press { onPick(category.name) }
                            .padding(horizontal = 11.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Label(category.title, 12.sp, if (on) ink.paper else ink.ink)
                    }
                }
            }
        }
    }
}
