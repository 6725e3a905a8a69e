package cc.selnobex.kone.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** The primary action: a pill, 17/34. While busy it keeps the pill but renders [busy] instead of the
 *  label — the button never changes size (a text swap in place). */
@Composable
fun Primary(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: String? = null) {
    val ink = LocalInk.current
    val pill = RoundedCornerShape(17.dp)
    // A busy button is also unclickable, and the click lambda re-checks `going` as well.
    val going = enabled && busy == null
    Box(
        Modifier.height(34.dp).clip(pill).background(if (going) ink.ink else ink.press, pill)
            .press(enabled = going, onClick = { if (going) onClick() })
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (busy != null) Busy(busy) else Label(text, size = 14.sp, color = if (going) ink.paper else ink.soft, weight = FontWeight.SemiBold)
    }
}

/** The menu state a menu box should hold. */
@Composable
fun rememberMenu(): MenuState = remember { MenuState() }

/** A small floating menu anchored under `below`, driven by a [MenuState]. Items are `(label, action)`. */
@Composable
fun InkMenu(menu: MenuState, items: List<Pair<String, () -> Unit>>, end: Boolean = true, below: Dp = 40.dp) =
    InkMenu(menu.open, menu::dismiss, items, end, below)

/** The explicit-state form. */
@Composable
fun InkMenu(open: Boolean, onDismiss: () -> Unit, items: List<Pair<String, () -> Unit>>, end: Boolean = true, below: Dp = 40.dp) {
    val ink = LocalInk.current
    val still = LocalStill.current
    // Hold the open state through the exit animation — the menu leaves the composition only once fully gone.
    val shown = remember { MutableTransitionState(false) }
    // This is set on every recomposition, so flipping `open` starts the enter or exit transition
    // without any other trigger.
    shown.targetState = open
    // The menu leaves the composition only when closed and its exit animation has finished, since
    // currentState stays true until the exit completes.
    if (!shown.currentState && !shown.targetState) return
    val placement = if (end) Alignment.TopEnd else Alignment.TopStart
    // The 10dp on both axes cancels the Column's outer 10dp padding, which leaves room for the
    // shadow. The visible panel edge then lines up with the anchor edge and its top sits `below`
    // down. For example, with below = 40dp the y offset is 30dp, plus 10dp padding gives 40dp.
    val nudge = with(LocalDensity.current) { IntOffset(if (end) 10.dp.roundToPx() else -10.dp.roundToPx(), below.roundToPx() - 10.dp.roundToPx()) }
    Popup(alignment = placement, offset = nudge, onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        onKeyEvent = { e -> (e.key == Key.Escape && e.type == KeyEventType.KeyDown).also { if (it) onDismiss() } }) {
        val radius = RoundedCornerShape(12.dp)
        // Anchor-aware transform origin: the panel grows from the edge it hangs from (top-right when end-anchored,
        // top-left when start-anchored), so the fade-scale reads as expanding from the control that opened
        // it rather than popping from the centre.
        val corner = TransformOrigin(if (end) 1f else 0f, 0f)
        AnimatedVisibility(visibleState = shown,
            enter = fadeIn(Motion.spec(still, 160), 0f) + scaleIn(Motion.spec(still, 220), initialScale = 0.94f, transformOrigin = corner),
            exit = fadeOut(Motion.spec(still, 120), 0f) + scaleOut(Motion.spec(still, 120), targetScale = 0.97f, transformOrigin = corner)) {
            Column(
                Modifier.padding(10.dp).width(IntrinsicSize.Max).widthIn(min = 176.dp)
                    .shadow(elevation = 14.dp, shape = radius, ambientColor = Color(0x2E141C19), spotColor = Color(0x2E141C19))
                    .background(ink.menu, radius).padding(6.dp),
            ) {
                items.forEach { (title, act) ->
                    Box(
                        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(8.dp))
                            .press(onClick = { onDismiss(); act() }).padding(horizontal = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) { Label(title, size = 14.sp) }
                }
            }
        }
    }
}
