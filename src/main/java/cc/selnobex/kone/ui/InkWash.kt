package cc.selnobex.kone.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp

/**
 * Press indication painted as a wash of [color]; each interaction source gets a [WashNode]
 * built from these values.
 */
data class InkWash(
    val color: Color,
    /** Spread handed to the [WashNode]. */
    val bleed: Dp,
    /** Corner radius handed to the [WashNode], or null. */
    val corner: Dp?,
) : IndicationNodeFactory {
    /**
     * A data class compares color, bleed and corner, so an equal factory lets Compose keep
     * existing nodes.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode = WashNode(interactionSource, color, bleed, corner)
}
