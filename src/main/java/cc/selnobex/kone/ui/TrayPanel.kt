/*
 * Draws the tray flyout as a Compose column: a weather sky banner, then node, weather, traffic,
 * session and mode rows, then the connect, open and quit buttons. TrayPanel reads a DashboardState
 * and the theme from LocalInk, works out one effective NodeWeather, and hands it to Sky and the
 * glyphs so every part shows the same weather. Taps are only forwarded to the callbacks passed in.
 * Sky maps the weather to a Fog with fogOf and animates drifting cloud banks over the bridge art,
 * and Sparkline plots the down and up traffic trail.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ink.InkGallery
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import java.util.Locale
import kotlin.math.roundToInt

// Tray flyout: node and weather up top, then traffic and trail, then Mode,
// then the power pair.

private fun fogOf(weather: NodeWeather) = when (weather) {
    // Heavier weather gets a thicker blanket wash and a shorter millis, so in Sky its banks loop
    // faster: Cut cycles every 22 seconds against Clear's 60.
    NodeWeather.Clear -> Fog(0.22f, blanket = 0f, millis = 60_000)
    NodeWeather.Mist -> Fog(0.80f, blanket = 0.16f, millis = 34_000)
    NodeWeather.Cut -> Fog(0.96f, blanket = 0.60f, millis = 22_000)
    NodeWeather.Rest -> Fog(0f, blanket = 0f, millis = 60_000)
}

/**
 * Stateless: everything shown comes from state, mode and the theme, and the buttons only call
 * onPower, onOpen, onQuit or onMode.
 */
@Composable
fun TrayPanel(
    state: DashboardState,
    onPower: () -> Unit,
    onOpen: () -> Unit,
    onQuit: () -> Unit,
    moving: Boolean = true,
    // When mode is null the mode stripe is hidden.
    mode: String? = null,
    onMode: ((String) -> Unit)? = {},
) {
    val ink = LocalInk.current
    val node = state.current
    val online = state.connection == Connection.Online
    // Weather only reflects the current node while online; otherwise it rests.
    val weather = if (online && node != null) node.weather else NodeWeather.Rest

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ink.panel)
            .border(1.dp, ink.hair),
    ) {
        Sky(weather, moving)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // --- node ------------------------------------------------
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no current node the country is null and the name falls back to "KOne".
                Flag(node?.country, width = 26.dp, height = 18.dp)
                Label(
                    node?.name ?: "KOne",
                    size = 17.sp,
                    weight = FontWeight.SemiBold,
                    // Weighted so a long node name truncates instead of
                    // pushing the delay off the right edge.
                    modifier = Modifier.weight(1f),
                    ellipsis = true,
                )
                // The delay needs both checks because node can be null even while online.
                if (online && node != null) {
                    Label(delayText(node.delay), size = 16.sp, weight = FontWeight.SemiBold, tabular = true)
                }
            }
            // FlowRow lets the rates wrap under the weather text when the panel is too narrow for
            // one line.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    WeatherGlyph(weather)
                    // While connecting the word reads "Connecting", even though weather has
                    // already fallen back to Rest.
                    Label("${weather.char} · ${if (state.connection == Connection.Connecting) "Connecting" else weather.word}", size = 13.sp)
                }
                if (online) {
                    Label(
                        "↓ ${rate(state.downKbps)}　↑ ${rate(state.upKbps)}",
                        size = 13.sp, color = ink.soft, tabular = true,
                    )
                }
            }
            // listOfNotNull drops a null exit, and takeIf drops "Home" unless state.home, so the
            // line only ever joins the parts that exist, with the clock always present.
            if (online) {
                Label(
                    listOfNotNull(
                        state.exit?.let { tr("Exit {0}", it) },
                        clock(state.seconds),
                        tr("Home").takeIf { state.home },
                    ).joinToString("  ·  "),
                    size = 12.sp, color = ink.soft, tabular = true, ellipsis = true,
                )
                // Sparkline calls maxOf, which throws on an empty list, and divides by size - 1,
                // so fewer than two samples are not drawn.
                if (state.trail.size >= 2) {
                    Sparkline(state.trail, Modifier.fillMaxWidth().height(26.dp))
                }
            }

            // This weighted spacer takes the leftover height, pinning the mode stripe and the
            // power pair to the bottom of the panel.
            Spacer(Modifier.weight(1f))
            // --- mode stripe (hidden when mode is null)
            if (mode != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(tr("Mode"), size = 13.sp, color = ink.soft)
                    Spacer(Modifier.weight(1f))
                    // The untranslated key goes to onMode and is compared with mode, and only the
                    // label goes through tr. If onMode is null the tabs still render but taps do
                    // nothing.
                    for (m in listOf("Rule", "Global", "Direct")) {
                        val selected = m == mode
                        Box(
                            Modifier
                                .height(30.dp)
                                .press(corner = 6.dp, role = Role.Tab, selected = selected) { onMode?.invoke(m) }
                                .drawBehind {
                                    // The selected tab gets a 2 dp underline drawn along its
                                    // bottom edge, behind the padded label.
                                    if (selected) drawRect(
                                        ink.ink,
                                        topLeft = Offset(0f, size.height - 2.dp.toPx()),
                                        size = Size(size.width, 2.dp.toPx()),
                                    )
                                }
                                .padding(horizontal = 2.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Label(
                                tr(m), size = 13.sp,
                                color = if (selected) ink.ink else ink.soft,
                                weight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }

            // --- ink power pair --------------------------------------
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val shape = RoundedCornerShape(22.dp)
                // The dark pill is clipped to its shape before press, so the press feedback stays
                // inside the rounded corners, and onDark keeps that feedback visible on the ink
                // fill.
                Row(
                    Modifier
                        .height(44.dp)
                        .clip(shape)
                        .background(ink.ink, shape)
                        .press(onDark = true, onClick = onPower)
                        .padding(start = 8.dp, end = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The ring and the power glyph are stacked in one centred Box, with the glyph
                    // on top, both tinted with the panel colour to stand out on the ink pill.
                    Box(contentAlignment = Alignment.Center) {
                        ConnectionRing(
                            connection = state.connection, weather = weather, size = 32.dp, moving = moving,
                            tint = ink.panel,
                        )
                        Glyph(Glyphs.power, ink.panel, size = 15.dp, strokeWidth = 2.1f)
                    }
                    // The when covers every Connection value and needs no else, so adding a new
                    // state will not compile until it gets a label here.
                    Label(
                        when (state.connection) {
                            Connection.Online -> tr("Disconnect")
                            Connection.Connecting -> tr("Connecting")
                            Connection.Idle -> tr("Connect")
                        },
                        size = 15.sp, weight = FontWeight.SemiBold, color = ink.panel,
                    )
                }
                Box(
                    Modifier.height(44.dp).press(onClick = onOpen).padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label(tr("Open KOne"), size = 14.sp, weight = FontWeight.SemiBold)
                }
                // Pushes Quit to the far right, away from the connect and open buttons.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.height(44.dp).press(onClick = onQuit).padding(horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label(tr("Quit"), size = 13.sp, color = ink.soft)
                }
            }
        }
    }
}

// Sky: the bridge art with the weather's fog over it — drifting cloud banks
// and, for heavier weather, a whole-image wash. When not moving the drift
// holds still.
@Composable
private fun Sky(weather: NodeWeather, moving: Boolean) {
    val ink = LocalInk.current
    // Keyed on ink.dark, so a theme switch starts again from whatever InkGallery has ready for
    // that theme, and the image is null if nothing is ready yet.
    var bridge by remember(ink.dark) { mutableStateOf(InkGallery.readyBridge(ink.dark)?.toComposeImageBitmap()) }
    LaunchedEffect(ink.dark) {
        // Runs only when the immediate lookup gave nothing. Writing the state afterwards
        // recomposes the Canvas with the loaded art.
        if (bridge == null) bridge = InkGallery.bridge(ink.dark)?.toComposeImageBitmap()
    }
    val fog = fogOf(weather)
    val bank = if (ink.dark) Color(0xFF96A2A8) else Color(0xFFF0F2F5)
    val clock = rememberClock(moving) { 15 }
    // shift is the fraction of the current loop, from 0 up to 1. For example, if clock.value is 40
    // under Clear, 40,000 % 60,000 / 60,000 ≈ 0.67. When not moving it stays at 0.
    val shift = if (moving) ((clock.value.toDouble() * 1000) % fog.millis / fog.millis).toFloat() else 0f

    Box(
        Modifier.fillMaxWidth().height(176.dp).clipToBounds().background(ink.paper),
        contentAlignment = Alignment.TopStart,
    ) {
        // The art is a 360×480 composition scaled to the panel width; the
        // sky shows a window on it rather than a crop.
        bridge?.let { img ->
            Canvas(Modifier.fillMaxSize()) {
                // k maps art units to pixels. On a 720 px wide panel k = 2, so the image is drawn
                // 960 px tall starting 300 px above the top, and the 176 dp box shows the band
                // beginning 150 art units down.
                val k = size.width / 360f
                drawImage(
                    image = img,
                    dstOffset = IntOffset(0, (-150 * k).toInt()),
                    dstSize = IntSize(size.width.toInt(), (480 * k).toInt()),
                    alpha = if (weather == NodeWeather.Rest) 0.42f else 1f,
                    colorFilter = if (weather == NodeWeather.Rest) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null,
                    filterQuality = FilterQuality.Medium,
                )
            }
        }
        // The banks are only drawn when the fog has some drift. The blanket wash is drawn inside
        // this same block.
        if (fog.drift > 0f) {
            Canvas(Modifier.fillMaxSize()) {
                // Six soft banks laid out at double width so the drift
                // loops without a seam.
                val banks = listOf(
                    Triple(0.08f, 0.62f, 0.95f),
                    Triple(0.27f, 0.42f, 0.85f),
                    Triple(0.41f, 0.70f, 0.95f),
                    Triple(0.58f, 0.62f, 0.95f),
                    Triple(0.77f, 0.42f, 0.85f),
                    Triple(0.91f, 0.70f, 0.95f),
                )
                // The last three banks repeat the first three half a unit later, which after
                // doubling is one panel width. When shift wraps from 1 to 0, the bank at 0.58 (cx
                // = 1.16w − 1w = 0.16w) is replaced by the one at 0.08 (cx = 0.16w), so nothing
                // jumps.
                banks.forEach { (x, y, strength) ->
                    val cx = (x * 2) * size.width - shift * size.width
                    val cy = y * size.height
                    val r = 0.44f * size.width
                    // Squashes each circle of radius 0.44w vertically around its own centre until
                    // it is 0.48h tall, turning it into a flat bank.
                    scale(1f, (0.48f * size.height) / r, pivot = Offset(cx, cy)) {
                        // The gradient reaches zero alpha at 72% of the radius, so each bank has
                        // no hard edge.
                        drawCircle(
                            brush = Brush.radialGradient(
                                0f to bank.copy(alpha = strength * fog.drift),
                                0.72f to bank.copy(alpha = 0f),
                                center = Offset(cx, cy), radius = r,
                            ),
                            radius = r, center = Offset(cx, cy),
                        )
                    }
                }
                // The blanket tints the whole box evenly on top of the banks. Clear has none, and
                // Cut covers it at 60%.
                if (fog.blanket > 0f) drawRect(bank.copy(alpha = fog.blanket))
            }
        }

        // Weather seal in the corner.
        Box(Modifier.padding(14.dp), contentAlignment = Alignment.TopStart) {
            // The seal is drawn last, so fog never covers it.
            WeatherSeal(weather, size = 40.dp, corner = 6.dp, fontSize = 23f, rim = 2.dp)
        }
    }
}


/** A rate given in kbps, as "850 kbps" or "12.3 Mbps". */
private fun rate(kbps: Double): String =
    if (kbps < 1000) "${kbps.roundToInt()} kbps" else String.format(Locale.ROOT, "%.1f Mbps", kbps / 1000)

/** Seconds as h:mm:ss. */
private fun clock(seconds: Long): String = String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)

/** The traffic trail: down in ink and up in soft ink, both scaled to the largest sample. */
@Composable
private fun Sparkline(trail: List<Pair<Long, Long>>, modifier: Modifier) {
    val ink = LocalInk.current
    Canvas(modifier) {
        // The scale is shared by both lines, and coerceAtLeast(1) avoids dividing by zero when
        // every sample is 0.
        val top = trail.maxOf { maxOf(it.first, it.second) }.coerceAtLeast(1).toFloat()
        fun line(pick: (Pair<Long, Long>) -> Long, color: Color) = drawPath(Path().apply {
            trail.forEachIndexed { i, sample ->
                val x = size.width * i / (trail.size - 1)
                // y is flipped so that the largest sample touches the top and 0 sits on the bottom
                // edge.
                val y = size.height * (1 - pick(sample) / top)
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
        }, color, style = Stroke(1.5.dp.toPx()))
        // Down is drawn first, so the soft up line is painted over it where they cross.
        line({ it.first }, ink.ink)
        line({ it.second }, ink.soft)
    }
}
