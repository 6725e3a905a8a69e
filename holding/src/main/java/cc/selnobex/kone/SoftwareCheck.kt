package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

/**
 * Defers checkSoftware for this window and flag until invoked.
 */
private class SoftwareCheck(
    private val composeWindow: ComposeWindow,
    private val software: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = checkSoftware(composeWindow, software)
}
