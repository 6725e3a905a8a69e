package cc.selnobex.kone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Draws the flag for [code] at the given size, or leaves empty space of that size when there is none. */
@Composable
fun Flag(code: String?, width: Dp = 20.dp, height: Dp = 14.dp) {
    val draw = code?.let(Flags::draw)
    if (draw == null) {
        // Same footprint as a flag, so rows with and without one stay aligned.
        Spacer(Modifier.size(width, height))
        return
    }
    // Faint outline drawn over the flag: alpha and stroke width.
    val hairline = (0.1f to 2f)
    // remember(draw) keeps one draw lambda across recompositions until the flag changes.
    Canvas(Modifier.size(width, height).clip(RoundedCornerShape(2.dp)), remember(draw) {
        {
            // The flag is painted first so the outline sits on top of it; the clip rounds both.
            draw(this)
            drawRoundRect(Color.Black.copy(alpha = hairline.first),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()), style = Stroke(hairline.second))
        }
    })
}
