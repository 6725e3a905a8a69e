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

@Composable
private fun Catalog(picked: String, onPick: (String) -> Unit) {
    val ink = LocalInk.current

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // These group strings both feed catalogOf and are compared with "Regions" below, so
        // renaming one means changing both.
        listOf("Services", "Websites", "Regions").forEach { group ->
            Row(verticalAlignment = Alignment.Top) {
                // A fixed 90dp label column keeps every group's buttons starting at the same
                // horizontal position.
                Box(Modifier.width(90.dp).padding(top = 6.dp)) {
                    Label(group, size = 13.sp, color = ink.soft)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // Highlighting is by id equality, so an id repeated across groups highlights
                    // in each.
                    catalogOf(group).forEach { source ->
                        SelectButton(
                            selected = picked == source.id,
                            label = source.name,
                            onClick = { onPick(source.id) },
                        )
                    }
                    // Only the Regions group gets an extra "All" button. It shows as selected when
                    // picked is empty, and tapping it passes an empty id.
                    if (group == "Regions") SelectButton(picked == "", "All") { onPick("") }
                }
            }
        }
        Label(
            tr("Region lists match addresses; the others match names. A list is downloaded once and checked daily."),
            size = 12.sp,
            color = ink.soft,
        )
    }
}
