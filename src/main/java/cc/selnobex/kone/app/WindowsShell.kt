/*
 * Reads the current user's theme and animation settings, and adds or removes a Run entry in the
 * current user's registry so the launcher starts at sign-in. Each public method checks
 * Places.windows first. The readers catch failures and fall back to defaults: null for theme
 * values, true for animations and false for autostart.
 */
package cc.selnobex.kone.app

import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg.HKEY_CURRENT_USER
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File

///
/// What Windows has decided, asked of the registry.
///
object WindowsShell {
    private const val PERSONALIZE = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize"
    private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val RUN_NAME = "KOne"

    private const val SPI_GETCLIENTAREAANIMATION = 0x1042

    /**
     * A missing value or a non-Windows system gives null, so this reports light, while taskbarDark
     * reports dark in the same case.
     */
    fun appsDark() = personalize("AppsUseLightTheme") == 0

    ///
    /// Dark unless the taskbar is set to light.
    ///
    fun taskbarDark() = personalize("SystemUsesLightTheme") != 1

    ///
    /// Whether Windows has client-area animations turned on.
    ///
    fun animations(): Boolean {
        if (!Places.windows) {
            return true
        }
        return runCatching {
            val on = IntByReference(1)
            // A failed call is not the user turning animations off.
            if (!Spi.INSTANCE.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, on, 0)) {
                return@runCatching true
            }
            on.value != 0
        }.getOrDefault(true)
    }

    fun startsWithWindows(launcher: File): Boolean {
        if (!Places.windows) {
            return false
        }
        return runCatching {
            // Only an exact match with runLine counts, so an entry pointing at another launcher
            // path reads as off.
            Advapi32Util.registryValueExists(HKEY_CURRENT_USER, RUN, RUN_NAME) &&
                Advapi32Util.registryGetStringValue(HKEY_CURRENT_USER, RUN, RUN_NAME) == runLine(launcher)
        }.getOrDefault(false)
    }

    /**
     * Unlike the readers, this does not catch registry errors, so they reach the caller.
     */
    fun startWithWindows(launcher: File, on: Boolean) {
        if (!Places.windows) {
            return
        }
        // Creating the Run key first lets the value be set even when the key has never existed.
        val keyThere = Advapi32Util.registryKeyExists(HKEY_CURRENT_USER, RUN)
        if (on) {
            if (!keyThere) {
                Advapi32Util.registryCreateKey(HKEY_CURRENT_USER, RUN)
            }
            Advapi32Util.registrySetStringValue(HKEY_CURRENT_USER, RUN, RUN_NAME, runLine(launcher))
        } else if (keyThere && Advapi32Util.registryValueExists(HKEY_CURRENT_USER, RUN, RUN_NAME)) {
            // Deleting what is not there raises rather than being a no-op.
            Advapi32Util.registryDeleteValue(HKEY_CURRENT_USER, RUN, RUN_NAME)
        }
    }

    // Started with --tray.
    private fun runLine(launcher: File) = "\"${launcher.path}\" --tray"

    private fun personalize(name: String): Int? {
        if (!Places.windows) {
            return null
        }
        return runCatching {
            Advapi32Util.registryGetIntValue(HKEY_CURRENT_USER, PERSONALIZE, name)
        }.getOrNull()
    }

    //
    // SystemParametersInfoW from user32.
    //
    private interface Spi : StdCallLibrary {
        fun SystemParametersInfoW(action: Int, param: Int, value: IntByReference, update: Int): Boolean

        companion object {
            /**
             * The library is loaded lazily, so user32 is only looked up on the first animations
             * call on Windows.
             */
            val INSTANCE: Spi by lazy { Native.load("user32", Spi::class.java) }
        }
    }
}
