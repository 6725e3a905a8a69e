/*
 * Renders a full-width, centered column for a screen with no content: an optional glyph, a title
 * label and optional detail text, all faded in together. A remembered flag starts at the
 * stilled-motion value, and a launched effect sets it true after the first composition.
 * animateFloatAsState then moves the column's alpha toward 1 using the spec that Motion.spec
 * builds from still and 320.
 */
package cc.selnobex.kone.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Empty state — the fallback for a city that exists but has nothing to
 * say yet.
 *
 * - [title] is the atmospheric statement; [detail] explains or suggests;
 *   [glyph] passes a custom wayfinding glyph, defaulting to nothing.
 *
 * Fades in (unless motion is stilled) so it folds in rather than cuts in.
 */
@Composable
fun EmptyState(
    title: String,
    detail: String? = null,
    glyph: List<String>? = null,
    modifier: Modifier = Modifier,
) {
    val ink = LocalInk.current
    val still = LocalStill.current
    // When motion is stilled the flag starts true, so alpha targets 1 from the first frame;
    // otherwise it starts at 0, which gives the animation a change to follow.
    var shown by remember { mutableStateOf(still) }
    // Keyed on Unit, so it runs once each time the composable enters composition.
    LaunchedEffect(Unit) { shown = true }
    val fade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = Motion.spec(still, 320),
        label = "empty",
    )
    // Alpha is applied to the whole column, so the glyph, title and detail fade as one.
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 48.dp).alpha(fade),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (glyph != null) {
            // The glyph is drawn at 30dp in the soft ink colour at 55% alpha, so it sits behind
            // the title visually.
            Glyph(
                data = glyph,
                color = ink.soft.copy(alpha = 0.55f),
                size = 30.dp,
                1.5f,
            )
        }
        Label(title, size = 15.sp, color = ink.ink, weight = FontWeight.SemiBold)
        if (detail != null) {
            // Width is capped at 420dp so long detail text wraps into centered lines instead of
            // spanning wide screens.
            BasicText(
                detail, style = TextStyle(
                    color = ink.soft, fontSize = 13.sp, fontFamily = Fonts.ui,
                    textAlign = TextAlign.Center, lineHeight = 19.sp,
                ),
                modifier = Modifier.widthIn(max = 420.dp),
            )
        }
    }
}
