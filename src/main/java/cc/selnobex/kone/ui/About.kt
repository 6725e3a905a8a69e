/*
 * Shows a tabbed license viewer: a row of tabs picks one entry of Licenses.texts, and that entry's
 * text appears in a bordered, focusable frame that scrolls by keyboard. LicensesPanel owns the
 * selection and passes the loaded text, the tab's label and a per-tab ScrollState to TextFrame.
 * TextFrame turns key presses into scroll targets and runs each scroll in a coroutine, chaining
 * quick presses through a pending target. Motion is skipped when LocalStill is true.
 */
package cc.selnobex.kone.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr
import kotlinx.coroutines.launch

/**
 * The selected pair's first part labels its tab and its second is passed to Licenses.text, which
 * runs again only when the selection changes.
 */
@Composable
fun LicensesPanel() {
    val ink = LocalInk.current
    val still = LocalStill.current
    // Starts on the first entry, so Licenses.texts must not be empty or first() throws.
    var shown by remember { mutableStateOf(Licenses.texts.first()) }
    val text = remember(shown) { Licenses.text(shown.second) }
    val view = remember { BringIntoViewRequester() }

    // With still motion the fade's target is already 1 on the first frame, so nothing animates;
    // otherwise it starts at 0 and the effect below flips it to 1, fading the panel in.
    var opened by remember { mutableStateOf(still) }
    LaunchedEffect(Unit) { opened = true }
    var placed by remember { mutableStateOf(false) }
    // Bring the panel into view once it has been placed.
    LaunchedEffect(placed) {
        // onPlaced runs on every placement, but the key only changes from false to true once, so
        // this request runs a single time.
        if (placed) view.bringIntoView()
    }
    val fade by animateFloatAsState(
        if (opened) 1f else 0f,
        Motion.spec(still, 220), label = "licenses",
    )

    Column(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(view)
            .onPlaced { placed = true }
            .alpha(fade)
            .padding(top = 10.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (license in Licenses.texts) {
                val on = license == shown

                Box(
                    Modifier
                        .height(30.dp)
                        .press(
                            corner = 6.dp,
                            role = Role.Tab,
                            selected = on,
                            onClick = { shown = license },
                        )
                        // Underline under the selected tab.
                        .drawBehind {
                            // The bar is 2dp tall and flush with the bottom edge: for a 30dp tab
                            // at density 2 it spans y 56px to 60px across the full width.
                            if (on) drawRect(
                                ink.ink,
                                Offset(0f, size.height - 2.dp.toPx()),
                                Size(size.width, 2.dp.toPx())
                            )
                        }
                        .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label(
                        license.first, 13.sp,
                        if (on) ink.ink else ink.soft,
                        if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        // Fresh per license, so every tab reads from its first line.
        val scroll = remember(shown) { ScrollState(0) }
        TextFrame(text, shown.first, scroll)
    }
}

/**
 * The scroll position lives in the caller's ScrollState, so each tab starts at the top.
 */
@Composable
private fun TextFrame(
    text: String,
    name: String,
    scroll: ScrollState,
) {
    val ink = LocalInk.current
    val still = LocalStill.current
    val scope = rememberCoroutineScope()
    val frame = RoundedCornerShape(10.dp)
    var focused by remember { mutableStateOf(false) }
    var height by remember { mutableStateOf(0) }
    // One key step is 54sp in pixels, three of the text's 18sp lines, so it follows the font
    // scale: 108px at density 2 and font scale 1.
    val line = with(LocalDensity.current) { 54.sp.roundToPx() }
    // Destination of a key scroll still in flight, so quick presses add up
    // from it instead of from the current scroll value.
    var target by remember(scroll) { mutableStateOf<Int?>(null) }
    // onFocusChanged and onKeyEvent sit before focusable so they observe its focus and receive its
    // key events; moved after it, the border change and key scrolling would stop.
    val keys = Modifier
        .fillMaxWidth()
        .heightIn(max = 360.dp)
        .onSizeChanged { height = it.height }
        .border(
            if (focused) 1.5.dp else 1.dp,
            if (focused) ink.ink.copy(alpha = if (ink.dark) 0.7f else 0.48f) else ink.hair,
            frame,
        )
        .onFocusChanged { focused = it.isFocused }
        .onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            // A page is 85% of the measured height but at least one step: a 400px frame gives
            // 340px, an unmeasured 0px frame gives the step.
            val page = (height * 0.85f).toInt().coerceAtLeast(line)
            // Starting from the pending target makes presses add up: two quick Down presses from 0
            // with a 108px step aim at 108 then 216, even before the first scroll moves.
            val from = target ?: scroll.value
            // Other keys return false so they pass on, and results are clamped to 0..maxValue, so
            // Up at the top stays at 0.
            val destination = when (e.key) {
                Key.DirectionDown -> from + line
                Key.DirectionUp -> from - line
                Key.Spacebar, Key.PageDown -> from + page
                Key.PageUp -> from - page
                Key.MoveHome -> 0
                Key.MoveEnd -> scroll.maxValue
                else -> return@onKeyEvent false
            }.coerceIn(0, scroll.maxValue)
            target = destination
            // Launched so the key handler returns at once.
            scope.launch {
                try {
                    if (still) scroll.scrollTo(destination)
                    else scroll.animateScrollTo(destination, tween(durationMillis = 220, easing = Motion.settle))
                } finally {
                    // A newer press starts a scroll that cancels this one; this finally then sees
                    // the newer target and leaves it, so only a scroll whose destination still
                    // matches clears it.
                    if (target == destination) target = null
                }
            }
            true
        }
        .semantics(mergeDescendants = false) {
            contentDescription = tr("{0} text", name)
        }
        .focusable()
        .fadingEdges(scroll, ink.paper)
    Box(keys, contentAlignment = Alignment.TopStart) {
        BasicText(
            text,
            Modifier
                .verticalScroll(scroll)
                .padding(start = 16.dp, top = 14.dp, end = 16.dp + ROOM, bottom = 14.dp),
            TextStyle(ink.soft, 12.sp, fontFamily = Fonts.mono, lineHeight = 18.sp),
        )
        // The scrollbar sits at the top end, the side where the text's end padding is widened by
        // ROOM, and follows the same ScrollState.
        InkScrollbar(scroll, Modifier.align(Alignment.TopEnd).padding(vertical = 6.dp), (-6).dp)
    }
}
