package cc.selnobex.kone.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Open/closed state of a menu and its trigger. */
@Stable
class MenuState {
    var open by mutableStateOf(false)
        private set

    private var closedAt = 0L

    fun toggle() {
        // A click right after a dismiss does not reopen the menu.
        if (!open && System.currentTimeMillis() - closedAt <= DISMISS_GRACE_MS) return
        open = !open
    }

    fun dismiss() {
        // Only closing an open menu stamps the time, so extra dismisses never extend the grace.
        if (open) closedAt = System.currentTimeMillis()
        open = false
    }

    private companion object {
        /**
         * Inclusive bound, in milliseconds of wall-clock time.
         */
        const val DISMISS_GRACE_MS = 300
    }
}
