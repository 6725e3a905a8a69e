package cc.selnobex.kone

import androidx.compose.runtime.MutableState

import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.app.WindowsShell
import cc.selnobex.kone.ui.Appearance

import kotlinx.coroutines.delay

// Polls the OS app theme every 3 seconds while the appearance follows the system.
internal suspend fun WatchSystemDark(settings: SettingsModel, systemDark: MutableState<Boolean>) {
    // Checked only after each delay, so stopping follows a change within 3s.
    while (settings.state.appearance == Appearance.System) {
        // The first read happens at once, before any waiting.
        systemDark.value = WindowsShell.appsDark()
        // delay can be cancelled, so cancelling the coroutine ends the loop.
        delay(3000)
    }
}
