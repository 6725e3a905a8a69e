/*
 * Draws one row for choosing the country that Rules.via reports for an action. The current choice
 * is read when the row composes. Tapping a chip only calls onPick, so the highlight moves only
 * once Rules.via returns the new value on a later recomposition.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Rules

// Labelled row of country chips; the chip matching Rules.via(action) is shown as picked.
@Composable
private fun WayPicker(action: String, countries: List<String>, onPick: (String) -> Unit) {
    // The choice is read fresh on every composition, not remembered. If it matches no entry, no
    // chip is picked. If the list holds duplicates, every equal chip is picked.
    val ink = LocalInk.current; val now = Rules.via(action)
    // Top alignment keeps the label level with the first chip line when the chips wrap.
    Row(Modifier.fillMaxWidth().hairline(ink.hair, bottom = true).padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        // The fixed width makes the chips start at the same offset whatever the label's length.
        Box(Modifier.width(90.dp).padding(top = 6.dp)) { Label(tr("Goes"), 13.sp, ink.soft) }
        FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            countries.forEach { c -> val picked = now == c
                // Clipping comes first so the fill and the click ripple stay inside the rounded
                // shape. Unpicked borders use the foreground colour at 35% alpha.
                Row(Modifier.clip(RoundedCornerShape(20.dp)).border(1.5.dp, if (picked) ink.fg else ink.fg.copy(alpha=0.35f), RoundedCornerShape(20.dp))
                    .background(if (picked) ink.accent else Color.Transparent).clickable { onPick(c) }
                    .padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the picked chip gets this 12dp mark and 5dp gap, so it is 17dp wider
                    // than when unpicked.
                    if (picked) { KrukChip(12.dp); Spacer(Modifier.width(5.dp)) }
                    // The text colour is the same either way; only the weight and slant show the
                    // choice.
                    Text(c, style = TextStyle(fontSize = 14.sp, fontWeight = if (picked) FontWeight.Medium else FontWeight.Normal,
                        fontStyle = if (picked) FontStyle.Italic else FontStyle.Normal, color = ink.fg, letterSpacing = 0.4.sp))
                } } } }
}
