package cc.selnobex.kone.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cc.selnobex.kone.i18n.tr

/** A named hit target with an ink wash underneath - the click every control wears.
 *  [corner] sets the wash's radius and [bleed] widens the wash past its own bounds.
 *  [onDark] washes with the paper colour instead of the ink.
 *
 *  Exposes the target to the accessibility service ([role], [label], [selected], [toggled])
 *  and shows the hand pointer while enabled. */
@Composable
fun Modifier.press(
    enabled: Boolean = true,
    onDark: Boolean = false,
    bleed: Dp = 0.dp,
    corner: Dp? = null,
    role: Role = Role.Button,
    label: String? = null,
    selected: Boolean? = null,
    toggled: Boolean? = null,
    onClick: () -> Unit,
): Modifier {
    val ink = LocalInk.current
    // Paper washes at 0.14 on dark surfaces. Ink washes at 0.1 in the dark theme and 0.06
    // otherwise.
    val wash = if (onDark) ink.paper.copy(alpha = 0.14f)
    else ink.ink.copy(alpha = if (ink.dark) 0.1f else 0.06f)
    // When disabled, the pointer stays default and clickable ignores clicks.
    return pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .clickable(
            interactionSource = null,
            indication = InkWash(wash, bleed, corner),
            enabled = enabled,
            role = role,
            onClick = onClick,
        )
        .then(
            if (label != null || selected != null || toggled != null) {
                // Semantics are added only when a label or state is given. Otherwise the chain
                // gets a plain Modifier.
                Modifier.semantics {
                    label?.let { contentDescription = it }
                    // The parameter shadows the semantics property, so the property needs the
                    // explicit receiver.
                    selected?.let { this.selected = it }
                    toggled?.let {
                        toggleableState = ToggleableState(it)
                        // The on/off state is announced through tr, so it follows the current
                        // language.
                        stateDescription = if (it) tr("On") else tr("Off")
                    }
                }
            } else {
                Modifier
            },
        )
}
