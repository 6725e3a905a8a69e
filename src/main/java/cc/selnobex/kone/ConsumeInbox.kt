package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel
import kotlinx.coroutines.channels.Channel

internal suspend fun consumeInbox(inbox: Channel<String>, model: AppModel, window: WindowState, shown: MutableState<Boolean>) {
    for (hit in inbox) {
        // "tray" messages do not bring the window forward.
        if (hit == "tray") continue
        if (hit.startsWith("kone://", ignoreCase = true)) model.offerKey(hit)
        shown.value = true
        window.isMinimized = false
    }
}
