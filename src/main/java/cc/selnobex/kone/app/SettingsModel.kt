package cc.selnobex.kone.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.selnobex.kone.i18n.Language
import cc.selnobex.kone.i18n.Strings
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Appearance
import cc.selnobex.kone.ui.Backdrop
import cc.selnobex.kone.ui.SettingsState
import cc.selnobex.kone.ui.UpdateState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds what the settings panel shows and applies choices, running the side
 * effects (hotkey registration, update checks, download and install) itself.
 */
class SettingsModel(
    /** Runs the effects. */
    private val scope: CoroutineScope,
    private val preferences: Preferences,
    /** Ends the app once the installer has been started. */
    private val onQuit: () -> Unit,
    /** What to do when the global hotkey arrives. Defaults to nothing. */
    onHotkey: () -> Unit = {},
) {
    // Null disables updates: the state shows Off and no checks are scheduled.
    private val updater = Updater.configured()

    /** The global hotkey. */
    private val hotkey = Hotkey { scope.launch { onHotkey() } }

    /** What [update] will install — null until a check finds one. */
    private var release: Release? = null

    var state by mutableStateOf(
        SettingsState(
            appearance = preferences.appearance,
            backdrop = preferences.backdrop,
            sound = preferences.sound,
            // Read back from the OS; unknown when there is no launcher.
            autostart = Places.launcher?.let { WindowsShell.startsWithWindows(it) },
            // Only meaningful on Windows.
            hotkey = preferences.hotkey.takeIf { Places.windows },
            version = Places.version,
            update = if (updater == null) UpdateState.Off else UpdateState.Idle,
            language = preferences.language,
        )
    )
        // Changed only through this class's methods.
        private set

    init {
        // Restore the hotkey the preference asks for.
        if (preferences.hotkey) setHotkey(true)

        if (updater != null) scope.launch {
            // Checked quietly: first after a minute, then daily while running.
            delay(TimeUnit.MINUTES.toMillis(1))
            while (isActive) {
                // Checking, Available, Downloading and Installing are left alone, so a quiet check
                // never interrupts a check or update in progress.
                if (state.update.let { it == UpdateState.Idle || it == UpdateState.Latest || it is UpdateState.Failed })
                    check(quiet = true)
                delay(TimeUnit.DAYS.toMillis(1))
            }
        }
    }

    fun pickAppearance(appearance: Appearance) {
        preferences.appearance = appearance
        state = state.copy(appearance = appearance)
    }

    fun pickLanguage(language: Language) {
        preferences.language = language
        // Switches the text that tr returns from now on.
        Strings.language = language
        state = state.copy(language = language)
    }

    fun pickBackdrop(backdrop: Backdrop) {
        preferences.backdrop = backdrop
        state = state.copy(backdrop = backdrop)
    }

    fun setSound(on: Boolean) {
        preferences.sound = on
        state = state.copy(sound = on)
    }

    fun setAutostart(on: Boolean) {
        // Without a launcher there is no entry to change.
        val exe = Places.launcher ?: return

        // The switch shows what the OS reports afterwards, whether or not the change succeeded.
        runCatching { WindowsShell.startWithWindows(exe, on) }
        state = state.copy(autostart = WindowsShell.startsWithWindows(exe))
    }

    fun setHotkey(on: Boolean) {
        if (!Places.windows) return // off-platform there is nothing to register

        // Shown at once; the registration result arrives later.
        preferences.hotkey = on
        // Clears a failure from an earlier attempt while this registration is pending.
        state = state.copy(hotkey = on, hotkeyTaken = false)

        // Registration runs off the main thread.
        scope.launch {
            val taken = withContext(Dispatchers.IO) { hotkey.take(on) }

            // The switch may have moved again meanwhile; only the latest choice counts.
            if (preferences.hotkey != on) return@launch

            // Flag a key that was asked for but could not be held.
            state = state.copy(hotkeyTaken = on && !taken)
        }
    }

    /** Checks for a newer release, showing progress and failures. */
    fun check() = check(quiet = false)

    private fun check(quiet: Boolean) {
        val updater = this.updater ?: return
        // A quiet check leaves the shown state as it is until a result arrives.
        if (!quiet) state = state.copy(update = UpdateState.Checking)

        scope.launch {
            val found = withContext(Dispatchers.IO) { runCatching { updater.check() } }
            found.onSuccess {
                // Overwritten even with null, so after a check that finds nothing, update() does
                // nothing.
                release = it
                state = state.copy(
                    update = if (it != null) UpdateState.Available(it.version) else UpdateState.Latest,
                )
            }
            found.onFailure {
                // A quiet check reports no failure.
                if (!quiet) state = state.copy(
                    update = UpdateState.Failed((it as? UpdateException)?.message ?: tr("Check failed")),
                )
            }
        }
    }

    /** Downloads the release found by [check], then hands over to its installer. */
    fun update() {
        val updater = this.updater ?: return
        // Without a release from an earlier check there is nothing to download.
        val release = this.release ?: return
        val exe = Places.launcher ?: return

        state = state.copy(update = UpdateState.Downloading(0))

        scope.launch {
            // Reports whole percentages, and only when they change.
            var reported = 0
            val fetched = withContext(Dispatchers.IO) {
                runCatching {
                    updater.download(release) { progress ->
                        val percent = (progress * 100).toInt().coerceIn(0, 100)

                        // reported starts at 0, matching the Downloading(0) shown before the
                        // launch, so 0% is never posted twice. Progress 0.537 gives 53; a later
                        // 0.539 also gives 53 and posts nothing.
                        if (percent != reported) {
                            reported = percent
                            // Posted through scope so the state is written from the scope's
                            // context rather than from the IO thread running the download.
                            scope.launch { state = state.copy(update = UpdateState.Downloading(percent)) }
                        }
                    }
                }
            }

            fetched.onSuccess { msi ->
                state = state.copy(update = UpdateState.Installing)

                val started = withContext(Dispatchers.IO) {
                    // Any exception from the installer counts as not started, and the app keeps
                    // running.
                    runCatching { Updater.install(msi, exe) }.isSuccess
                }

                if (started) onQuit() // the installer is running
                else state = state.copy(update = UpdateState.Failed(tr("Cannot install")))
            }

            fetched.onFailure {
                state = state.copy(update = UpdateState.Failed((it as? UpdateException)?.message ?: tr("Download failed")))
            }
        }
    }
}
