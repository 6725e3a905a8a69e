/*
 * Draws a compact status indicator: a 6 dp layered dot coloured by the status level, followed by a
 * soft-coloured text label.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun KeyStatusPill(text: String, level: StatusLevel, modifier: Modifier = Modifier) {
    val ink = LocalInk.current
    // The three levels map one-to-one onto palette colours, so adding a level needs a branch here.
    val color = when (level) {
        StatusLevel.Ok -> ink.accent
        StatusLevel.Warn -> ink.warn
        StatusLevel.Error -> ink.err
    }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(Modifier.size(6.dp)) {
            // Grey backing disc fills the canvas; the radius is half the smaller side, 3 dp here.
            drawCircle(Color(0.35f, 0.37f, 0.40f), radius = size.minDimension / 2)
            // The ring mixes 35% of the level colour over a fixed dark base; e.g. a red channel of
            // 1.0 gives 0.200 + 0.35 × 0.8 = 0.48.
            drawCircle(
                Color(
                    0.200f + 0.35f * (color.red - 0.200f),
                    0.216f + 0.35f * (color.green - 0.216f),
                    0.239f + 0.35f * (color.blue - 0.239f),
                ),
                radius = size.minDimension / 6,
                style = Stroke(width = size.minDimension / 5),
            )
            // Solid core of about 0.88 dp radius, drawn last so it covers the ring's inner edge.
            drawCircle(color, radius = size.minDimension / 6.8f)
        }
        Label(text, size = 12.sp, color = ink.soft)
    }
}
