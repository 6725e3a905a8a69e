/*
 * Draws the window chrome: a text helper, an edge-rule modifier, the title bar with its window
 * controls, and the left page rail. Label renders all text here with the UI font, hairline draws
 * the divider under the title bar and beside the rail, and TitleBar and Rail both read colours
 * from LocalInk. TitleBar hands its brand area to the caller's `drag` wrapper, adds a language
 * menu only when `onLanguage` is given, and ends with three Cap controls. Rail paints one
 * highlight behind the current page and slides it whenever `current` changes.
 */
package cc.selnobex.kone.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.selnobex.kone.i18n.Language
import cc.selnobex.kone.i18n.Strings
import cc.selnobex.kone.i18n.tr

/** Text in the UI font without wrapping; `tabular` turns on tabular figures, `ellipsis` cuts to one line. */
@Composable
fun Label(
    text: String,
    size: TextUnit,
    color: Color = LocalInk.current.ink,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    tabular: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    ellipsis: Boolean = false,
) {
    // With `ellipsis` off, maxLines is unlimited and softWrap is false, so explicit newlines still
    // start new lines but long lines are clipped rather than wrapped. Centre alignment with no
    // trim keeps the glyphs vertically centred inside any `lineHeight` that is set.
    BasicText(
        text, modifier,
        style = TextStyle(
            color = color, fontSize = size, fontWeight = weight, fontFamily = Fonts.ui,
            fontFeatureSettings = if (tabular) "tnum" else null,
            letterSpacing = letterSpacing, textAlign = TextAlign.Start, lineHeight = lineHeight,
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
        ),
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = false,
        maxLines = if (ellipsis) 1 else Int.MAX_VALUE,
    )
}

/** Thin rule along the chosen edges. */
fun Modifier.hairline(color: Color, top: Boolean = false, bottom: Boolean = false, end: Boolean = false, width: Dp = 1.dp): Modifier =
    drawBehind {
        // Each edge is a filled rect drawn inside the bounds, behind the content. At 2x density a
        // 1dp width is 2px, so on a 36dp (72px) bar the bottom rule covers y 70 to 72.
        val w = width.toPx()
        if (top) drawRect(color, Offset.Zero, Size(size.width, w))
        if (bottom) drawRect(color, Offset(0f, size.height - w), Size(size.width, w))
        if (end) drawRect(color, Offset(size.width - w, 0f), Size(w, size.height))
    }

/** Window title bar; `drag` wraps the brand area so the host can turn it into a drag region. */
@Composable
fun TitleBar(
    onLanguage: ((Language) -> Unit)? = null,
    onMinimize: () -> Unit = {},
    onMaximize: () -> Unit = {},
    onClose: () -> Unit = {},
    drag: @Composable (content: @Composable RowScope.() -> Unit) -> Unit = { Row { it() } },
) {
    // The bottom hairline is drawn inside the 36dp height, not below it.
    val ink = LocalInk.current
    // The drag zone takes the remaining width, so the language picker and window controls sit at the right edge.
    Row(Modifier.fillMaxWidth().height(36.dp).hairline(ink.hair, bottom = true), verticalAlignment = Alignment.CenterVertically) {
        // The `drag` wrapper receives the brand row as its content; the default wraps it in a
        // plain Row, which adds no drag behaviour.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { drag {
            Row(Modifier.fillMaxSize().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Mark(color = ink.ink, size = 18.dp)
                Label(
                    "KOne", 13.sp, weight = FontWeight.SemiBold,
                    letterSpacing = 0.26.sp,
                )
            }
        } }
        // Without a callback there is no picker, and the window controls move up next to the drag
        // zone.
        if (onLanguage != null) {
            Box(Modifier.padding(end = 12.dp)) {
                // The same menu state drives both the trigger's toggle and the InkMenu beneath it.
                val menu = rememberMenu()
                Box(
                    Modifier.height(28.dp).press(label = tr("Language"), onClick = menu::toggle).padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) { Label(if (Strings.chinese) "简体中文" else "English", 12.sp) }
                InkMenu(
                    menu,
                    Language.entries.map { l -> (if (l == Language.System) tr(l.label) else l.label) to { onLanguage(l) } },
                )
            }
        }
        // Controls appear left to right as minimize, maximize, close, with close last at the
        // window edge.
        Cap(Glyphs.minimize, tr("Minimize"), onMinimize)
        Cap(Glyphs.maximize, tr("Maximize"), onMaximize)
        Cap(Glyphs.close, tr("Close"), onClose, closes = true)
    }
}

/** One title-bar window control: 46x36, no fill at rest, a faint ink fill on hover and press, and
 *  red for the close control. Kept out of focus traversal. */
@Composable
private fun Cap(glyph: List<String>, name: String, onClick: () -> Unit, closes: Boolean = false) {
    val ink = LocalInk.current
    // One interaction source feeds both the clickable and the hover and press states, so the fill
    // follows the pointer on this box.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val press by src.collectIsPressedAsState()
    // Cases are checked in order: close-press beats close-hover, and press beats hover. Dark
    // themes get stronger alphas: hover is 0.10 in dark and 0.06 in light.
    val bg = when {
        closes && press -> Color(0xFFB3271C)
        closes && hover -> Color(0xFFC42B1C)
        press -> ink.ink.copy(alpha = if (ink.dark) 0.16f else 0.10f)
        hover -> ink.ink.copy(alpha = if (ink.dark) 0.10f else 0.06f)
        else -> Color.Transparent
    }
    // With indication set to null, the background colour is the only visual feedback for hover and
    // press.
    Box(
        Modifier.size(46.dp, 36.dp).background(bg)
            .focusProperties { canFocus = false }
            .clickable(src, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) { Glyph(glyph, color = if (closes && (hover || press)) Color.White else ink.ink, size = 12.dp, strokeWidth = 1f, box = 12f) }
}

/** The left page rail, 84dp wide, with a highlight that slides behind the current page. Pages in
 *  `marked` get a small dot at the glyph's top end. */
@Composable
fun Rail(current: Page, onPick: (Page) -> Unit, pages: List<Page> = Page.entries, marked: Set<Page> = emptySet()) {
    val ink = LocalInk.current
    val still = LocalStill.current
    // Returns -1 when `current` is not in `pages`; the draw block checks for this.
    val index = pages.indexOf(current)
    // Animates the highlight's position as a fractional slot index, so between pages it sits
    // partway between two rows.
    val slot by animateFloatAsState(index.toFloat(), Motion.spec(still, 280), label = "rail")
    Column(
        Modifier.width(84.dp).fillMaxHeight().hairline(ink.hair, end = true)
            .drawBehind {
                // One shared highlight slides between the rail items as the index animates.
                if (index < 0) return@drawBehind   // current page is not on the rail: no highlight
                // The 70dp pitch is the 64dp item height plus the 6dp spacing. drawBehind comes
                // before padding, so it draws in unpadded coordinates and adds the 14dp top and
                // 8dp side padding by hand. For slot 2, top = 14 + 2·70 = 154dp.
                val slotPx = 70.dp.toPx()
                val pad = 8.dp.toPx()
                val top = 14.dp.toPx() + slot * slotPx
                // The highlight is the column width minus 16dp and matches the items' 64dp height
                // and 10dp corners.
                drawRoundRect(ink.press, Offset(pad, top), Size(size.width - 2 * pad, 64.dp.toPx()), CornerRadius(10.dp.toPx()))
            }
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        pages.forEach { page ->
            val active = page == current
            // Each item animates its own colour, so the old and new pages fade while the highlight
            // slides.
            val ink2color by animateColorAsState(if (active) ink.ink else ink.soft, Motion.spec(still, 220), label = "rail-ink")
            Column(
                Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(10.dp)).press(corner = 10.dp, role = Role.Tab, selected = active, onClick = { onPick(page) }),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    Glyph(page.glyph, color = ink2color, size = 22.dp, strokeWidth = 1.7f)
                    // The dot is pinned to the glyph's top-end corner, then nudged 4dp right and
                    // 2dp up so it sits just off the glyph.
                    if (page in marked) Box(
                        Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-2).dp)
                            .size(7.dp).background(NodeWeather.Cut.ink(ink.dark), CircleShape),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Label(page.title, 12.sp, color = ink2color)
            }
        }
    }
}
