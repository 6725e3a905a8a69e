package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr

// A row with a fixed "Through" label, then the chips for the countries or a hint when none.
@Composable
private fun CountryPicker(
    countries: List<String>,
    picked: String,
    onPick: (String) -> Unit,
) {
    val ink = LocalInk.current

    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes a fixed 90dp so the chips start at the same offset. Its 6dp top padding
        // matches the hint's, so both texts sit at the same height.
        Box(Modifier.width(90.dp).padding(top = 6.dp)) {
            Label(tr("Through"), size = 13.sp, color = ink.soft)
        }

        // Weight 1f gives the chips the rest of the row, so FlowRow wraps within that width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no countries, only the hint shows and no chips are built, so onPick can never
            // fire from this row.
            if (countries.isEmpty()) {
                Label(
                    tr("No node's name says a country yet."),
                    size = 12.sp,
                    color = ink.soft,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    countryPickerChips(countries, picked, onPick)
                }
                Label(
                    tr("The fastest of that country's nodes carries it, in Rule mode; its names are looked up there too."),
                    size = 12.sp,
                    color = ink.soft,
                )
            }
        }
    }
}
