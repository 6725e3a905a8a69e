package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A 28dp square button showing a short text; clicks are ignored while disabled.
@Composable
private fun Small(text: String, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val ink = LocalInk.current
    val staticMods =
        Modifier
            .height(28.dp)
            .width(28.dp)
    Box(
        modifier = staticMods.press(enabled, radius = 2.dp, label = label) { if (enabled) onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Label(text, 14.sp, color = if (enabled) ink.soft else ink.hair)
    }
}

// A right-aligned wrapping row of removable name chips, followed by the add control.
@Composable
private fun Chips(
    names: List<String>,
    onRemove: (String) -> Unit,
    add: @Composable () -> Unit,
) {
    val ink = LocalInk.current
    // Rows wrap at 440dp at most. Alignment.End pushes each row's items to the right.
    FlowRow(
        Modifier
            .padding(vertical = 12.dp)
            .widthIn(max = 440.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip passes its own text to onRemove, so duplicate names look the same to the
        // caller. An empty list leaves only the add control.
        names.forEach { name ->
            Box(
                modifier = Modifier.press(true, label = name) { onRemove(name) },
                contentAlignment = Alignment.Center,
            ) {
                Label(name, 14.sp, color = ink.soft)
            }
        }
        // This sits inside the FlowRow after the chips, so it wraps with them and always comes
        // last.
        add()
    }
}
