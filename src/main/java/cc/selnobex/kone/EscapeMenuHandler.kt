/*
 * Key handler that returns true only when it closed the menu, so every other event passes on to
 * later handlers.
 */
package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Escape takes the menu down while it is open. */
internal class EscapeMenuHandler(
    private val menu: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // A key-up, any other key, or a menu that is already closed leaves handled false and the
        // state unchanged.
        val handled = event.key == Key.Escape && event.type == KeyEventType.KeyDown && menu.value
        if (handled) menu.value = false
        return handled
    }
}
