/*
 * Tells the model whether the window is actually visible: shown and not minimized.
 */
package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.AppModel

internal suspend fun reportSeen(model: AppModel, window: WindowState, shown: MutableState<Boolean>) {
    model.seen(shown.value && !window.isMinimized)
}
