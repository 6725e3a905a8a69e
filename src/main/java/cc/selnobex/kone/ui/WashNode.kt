/*
 * Draws a translucent wash and a focus ring over a composable, driven by the interactions of an
 * InteractionSource. When the node is attached, it collects hover, press and focus events into
 * counters and requests a redraw after each one. draw() reads those counters to pick the wash
 * strength and to decide whether to stroke the ring. The wash and the ring both extend sideways by
 * the bleed.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Draws a hover/press wash behind the content and a focus ring around it, driven by the
 * interactions of [source].
 */
internal class WashNode(
    private val source: InteractionSource,
    private val color: Color,
    private val bleed: Dp,
    private val corner: Dp?,
) : Modifier.Node(), DrawModifierNode {

    // Counters rather than flags, since interactions of the same kind may overlap.
    private var hovered = 0
    private var pressed = 0
    private var focused = 0

    // Set by a press while hovered; hides the focus ring until focus is lost.
    private var clicked = false

    /**
     * The collection runs in the node's coroutine scope, which is cancelled on detach. The
     * counters are not reset on detach.
     */
    override fun onAttach() {
        coroutineScope.launch {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is HoverInteraction.Enter -> hovered++
                    is HoverInteraction.Exit -> hovered--
                    is PressInteraction.Press -> {
                        // Any press counts, but clicked is set only while hovered, so a press with
                        // no hover leaves the ring visible.
                        pressed++
                        if (hovered > 0) clicked = true
                    }
                    is PressInteraction.Release, is PressInteraction.Cancel -> pressed--
                    is FocusInteraction.Focus -> focused++
                    is FocusInteraction.Unfocus -> {
                        // Any Unfocus clears clicked, even when focused is still above zero.
                        focused--
                        clicked = false
                    }
                }
                // Runs for every collected interaction, including kinds that match no branch.
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        // Content is drawn first, so the wash and the ring are painted over it.
        drawContent()
        val bleedPx = bleed.toPx()
        val strength = when {
            // For a color alpha of 0.1, a hover gives a wash alpha of 0.1 and a press gives 0.2,
            // capped at 1.
            pressed > 0 -> 2f
            hovered > 0 -> 1f
            else -> 0f
        }
        // Wash widened by the bleed on both sides
        if (strength > 0f) {
            // The rect spans x from -bleedPx to width+bleedPx with fixed 8dp corners.
            drawRoundRect(
                color = color.copy(alpha = (color.alpha * strength).coerceAtMost(1f)),
                topLeft = Offset(-bleedPx, 0f),
                size = Size(size.width + bleedPx * 2, size.height),
                cornerRadius = CornerRadius(8.dp.toPx()),
            )
        }
        if (focused > 0 && !clicked) {
            val stroke = 1.5f.dp.toPx()
            // The ring is inset by half the stroke width on each side so that the stroke stays
            // inside the bled bounds.
            val w = size.width + bleedPx * 2 - stroke
            val h = size.height - stroke
            // A given corner is shrunk by half the stroke. With no corner, w=105 and h=37 give
            // r=18.5, which makes a pill shape.
            val r = corner?.let { (it.toPx() - stroke / 2).coerceAtLeast(0f) }
                ?: (min(w, h) / 2)
            drawRoundRect(
                color = color.copy(alpha = (color.alpha * 8f).coerceAtMost(0.7f)),
                topLeft = Offset(-bleedPx + stroke / 2, stroke / 2),
                size = Size(w, h),
                cornerRadius = CornerRadius(r, r),
                style = Stroke(stroke),
            )
        }
    }
}
