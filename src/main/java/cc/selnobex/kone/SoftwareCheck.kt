package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

/**
 * Defers updateSoftwareRendering for this window and flag until invoked.
 */
internal class SoftwareCheck(
    private val composeWindow: ComposeWindow,
    private val software: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = updateSoftwareRendering(composeWindow, software)
}
