package cc.selnobex.kone.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The Ink palette. The UI reads its colors from these roles via [LocalInk].
 * To add a theme role, add it to this data class, to both palettes below
 * **and** to [KoneTheme]'s animated copy (the copy rebuilds from the named
 * params, so a missed role fails to compile).
 */
data class Ink(
    val dark: Boolean,
    val paper: Color,
    val panel: Color,
    val menu: Color,
    val ink: Color,
    val soft: Color,
    val hair: Color,
    val press: Color,
    val veil: Color,
) {
    /**
     * hair and press are ink at low alpha: light 0x1F/255 ≈ 12% and 0x12 ≈ 7%, dark 0x21 ≈ 13% and
     * 0x14 ≈ 8%. veil equals paper in both.
     */
    companion object {
        /** Light palette. */
        val Light =
            Ink(
                dark = false,
                paper = Color(0xFFF0F2F5),
                panel = Color(0xFFF7F8FA),
                menu = Color(0xFFFBFCFD),
                ink = Color(0xFF1C2622),
                soft = Color(0xFF4A5550),
                hair = Color(0x1F1C2622), // 12%
                press = Color(0x121C2622), // 7%
                veil = Color(0xFFF0F2F5),
            )

        /** Dark palette. */
        val Dark =
            Ink(
                dark = true,
                paper = Color(0xFF181A1F),
                panel = Color(0xFF1E2126),
                menu = Color(0xFF23262C),
                ink = Color(0xFFD8E2DE),
                soft = Color(0xFFA9B4B0),
                hair = Color(0x21D8E2DE),
                press = Color(0x14D8E2DE),
                veil = Color(0xFF181A1F),
            )
    }
}

/**
 * A static local recomposes all of content on each new value, which happens every frame while the
 * theme eases. Ink.Light applies outside KoneTheme.
 */
val LocalInk = staticCompositionLocalOf { Ink.Light }

/**
 * The app theme. Provides the light or [dark] palette through [LocalInk]; every
 * role eases toward the target palette with a 400 ms [Motion.spec], to which
 * [still] is handed.
 */
@Composable
fun KoneTheme(
    dark: Boolean,
    still: Boolean = false,
    content: @Composable () -> Unit,
) {
    // dark switches at once; only the colors ease.
    val target = if (dark) Ink.Dark else Ink.Light
    // One spec for every role, so all colors move in step.
    val spec = Motion.spec<Color>(still, millis = 400)
    // Each call keeps its own animation state, tied to its call position.
    @Composable
    fun eased(
        value: Color,
        label: String,
    ) = animateColorAsState(value, spec, label = label).value
    // Each role is animated on its own
    val ink =
        Ink(
            dark = dark,
            paper = eased(target.paper, "paper"),
            panel = eased(target.panel, "panel"),
            menu = eased(target.menu, "menu"),
            ink = eased(target.ink, "ink"),
            soft = eased(target.soft, "soft"),
            hair = eased(target.hair, "hair"),
            press = eased(target.press, "press"),
            veil = eased(target.veil, "veil"),
        )
    // Provides the in-flight colors, not target.
    CompositionLocalProvider(LocalInk provides ink, content = content)
}
