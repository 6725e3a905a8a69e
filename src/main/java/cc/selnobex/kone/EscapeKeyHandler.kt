/*
 * Closes the panel on Escape by setting the shared panel flag to false, and reports whether the
 * key event was consumed.
 */
package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyHandler(private val panel: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so the matching key-up returns false and is passed on.
        val escape = event.key == Key.Escape && event.type == KeyEventType.KeyDown
        if (escape) panel.value = false
        return escape
    }
}
