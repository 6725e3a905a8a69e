package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the RulesView file-level declarations: a titled row and
// a choice chip. Used here from other parts:
//   private fun drawChoiceBehind(on: Boolean, ink: Ink, drawScope: DrawScope)

@Composable
private fun Line(title: String, content: @Composable RowScope.() -> Unit) {
    val ink = LocalInk.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).hairline(ink.hair, bottom = true),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(title, 15.sp)
        // Takes all width left after the title, so the row's content always sits at the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        content()
    }
}

/**
 * Reports the Tab role and the on state as selected, so accessibility services announce which chip
 * is chosen.
 */
@Composable
private fun Choice(name: String, on: Boolean, onClick: () -> Unit) {
    // Read here because the drawBehind lambda runs outside composition and cannot read LocalInk;
    // the captured value is passed to drawChoiceBehind.
    val ink = LocalInk.current
    // Chip label: 14sp; selected uses the ink color and semi-bold, otherwise the soft color.
    Box(
        Modifier.height(34.dp)
            .press(onClick = onClick, role = Role.Tab, selected = on, pressedRadius = 8.dp)
            .drawBehind { drawChoiceBehind(on, ink, this) }
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Label(name, 14.sp, color = if (on) ink.ink else ink.soft,
            weight = if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}
