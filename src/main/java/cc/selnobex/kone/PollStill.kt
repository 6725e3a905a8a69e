package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import cc.selnobex.kone.app.WindowsShell
import kotlinx.coroutines.delay

// Re-checks the system animation setting every five seconds.
internal suspend fun pollStill(still: MutableState<Boolean>) {
    // The first read happens only after the delay, so still keeps its starting value for five
    // seconds.
    while (true) {
        delay(5_000)
        still.value = !WindowsShell.animations()
    }
}
