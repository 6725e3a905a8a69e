/*
 * Draws a stateless two-state switch as a 40×22dp pill whose 16dp knob sits at the right end when
 * checked and at the left when not. It reports a Switch role, its label and its toggled state, and
 * the caller must change checked for the knob to move.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** An on/off switch named [label]; a press calls [onClick], which flips the value it was given. */
@Composable
fun Switch(checked: Boolean, label: String, onClick: () -> Unit) {
    val ink = LocalInk.current
    Box(
        Modifier.size(40.dp, 22.dp).clip(RoundedCornerShape(11.dp))
            .background(if (checked) ink.ink else ink.press)
            .press(role = Role.Switch, label = label, toggled = checked, onClick = onClick)
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // 16dp fills the track exactly inside the 3dp padding: 22 − 2×3 = 16.
        Box(Modifier.size(16.dp).background(if (checked) ink.paper else ink.soft, CircleShape))
    }
}
