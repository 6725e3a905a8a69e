/*
 * Key handler for dashboard shortcuts that consumes only the Ctrl key-downs it acts on, either
 * toggling the palette state or switching the page state.
 */
package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.app.Screen
import cc.selnobex.kone.ui.Page

/** Ctrl+K toggles the palette; Ctrl with a number key jumps to that page of the rail. */
internal class ShortcutHandler(
    private val model: AppModel,
    private val palette: MutableState<Boolean>,
    private val page: MutableState<Page>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return false
        // Only on the dashboard.
        if (model.screen != Screen.Dashboard) return false
        // The key's index in NUMBERS selects the RAIL entry at the same index; a key missing from
        // NUMBERS gives -1, and that or an index past RAIL's end yields null.
        val number = RAIL.getOrNull(NUMBERS.indexOf(event.key))
        return when {
            // K is checked before the page mapping, so it wins even if NUMBERS contains it.
            event.key == Key.K -> { palette.value = !palette.value; true }
            number != null -> { page.value = number; palette.value = false; true }
            else -> false
        }
    }
}
