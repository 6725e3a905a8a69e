package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

/** Brings the window to the front and focuses it when it is shown. */
internal suspend fun focusWhenShown(scope: FrameWindowScope, shown: MutableState<Boolean>) {
    // When hidden nothing happens; focus is never taken away.
    if (shown.value) {
        scope.window.toFront()
        scope.window.requestFocus()
    }
}
