package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.node.NodeDraft

@Composable
private fun RowScope.congestionPicks(draftState: MutableState<NodeDraft>) =
    CONGESTIONS.forEach { (value, label) ->
        val d = draftState.value
        // The click handler reads draftState.value again instead of reusing d, so the copy starts
        // from the draft as it is at click time, not as it was when this row was composed.
        Pick(label, d.congestion == value) { draftState.value = draftState.value.copy(congestion = value) }
    }

@Composable
private fun RowScope.relayPicks(draftState: MutableState<NodeDraft>) =
    RELAYS.forEach { (value, label) ->
        val d = draftState.value
        // Reads the latest draft at click time, as in congestionPicks.
        Pick(label, d.udpRelay == value) { draftState.value = draftState.value.copy(udpRelay = value) }
    }

// ── small building blocks ──

// Decoration around the inner text field: shows the hint while the value is empty.
@Composable
private fun TextField(
    value: String,
    hint: String,
    ink: Ink,
    field: @Composable () -> Unit,
) {
    androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) Label(hint, 13.sp, ink.soft)
        // The field comes after the hint so it is drawn on top of it in the Box.
        field()
    }
}

// Underline drawn at the bottom edge of a selected pick.
private fun DrawScope.pickMark(on: Boolean, ink: Ink) {
    // Only a selected pick gets the mark. It is 2dp tall, so at density 2 on a 40px-high pick it
    // fills y 36 to 40.
    if (on) drawRect(ink.ink, topLeft = Offset(0f, size.height - 2.dp.toPx()), size = Size(size.width, 2.dp.toPx()))
}
