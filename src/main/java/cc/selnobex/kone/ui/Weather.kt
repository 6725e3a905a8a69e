package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The weather glyph in monoline ink. [size] stays a dp so it aligns with the rest of the kit.
 * The color is driven off [LocalInk].
 */
@Composable
fun WeatherGlyph(weather: NodeWeather, size: Dp = 18.dp) {
    val paths = WeatherGlyphs.paths(weather)
    Glyph(data = paths, color = weather.ink(LocalInk.current.dark), size = size, 1.8f)
}

/**
 * The weather seal: a one-character stamp on the weather's pigment. The size knobs have defaults
 * but stay overridable for callers that need a smaller mark.
 */
@Composable
fun WeatherSeal(
    weather: NodeWeather,
    size: Dp = 22.dp,
    corner: Dp = 4.dp,
    fontSize: Float = 14f,
    rim: Dp = 1.5.dp,
) {
    // One shape feeds both the fill and the rim, so the border follows the same rounded corners as
    // the pigment.
    val shape = RoundedCornerShape(corner)
    // The border comes after the background, so the 22% white rim is drawn over the pigment's
    // edge.
    Box(
        modifier = Modifier
            .size(size)
            .background(Color(weather.pigment), shape)
            .border(rim, Color.White.copy(alpha = 0.22f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // The character uses onPigment rather than the ambient ink, so it reads against the seal's
        // own fill.
        BasicText(
            text = weather.char,
            style = TextStyle(
                color = Color(weather.onPigment),
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.seal,
            ),
        )
    }
}

/**
 * The tag = seal + glyph, weather shown twice side by side.
 */
@Composable
fun WeatherTag(weather: NodeWeather) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 22dp seal sits beside the 18dp glyph; vertical centering leaves 2dp above and below
        // the glyph.
        WeatherSeal(weather)
        WeatherGlyph(weather)
    }
}
