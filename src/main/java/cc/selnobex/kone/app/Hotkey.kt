package cc.selnobex.kone.app

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

// A global hotkey via a Win32 message loop on its own thread.
class Hotkey(private val onPress: () -> Unit) {

    private var loop: Thread? = null
    private var threadId = 0

    // Take the hotkey, or let go of it. Other programs may hold the combination too,
    // so whether the hotkey is actually taken is reported back.
    @Synchronized
    fun take(on: Boolean): Boolean {
        // Any earlier loop is stopped first, so taking the hotkey again never leaves two
        // registrations.
        letGo()
        if (!on) return true
        if (!Places.windows) return false

        // The hotkey belongs to the thread that registers it, so registering and the
        // message loop share one thread, and this call waits to hear whether it worked.
        val taken = CompletableFuture<Boolean>()
        val pump = Thread({
            val user32 = User32.INSTANCE
            if (!user32.RegisterHotKey(null, ID, MOD_CONTROL or MOD_ALT or MOD_NOREPEAT, VK_K)) {
                taken.complete(false)
                return@Thread
            }
            // This is set before the future completes, so the caller sees this id once get()
            // returns.
            threadId = Kernel32.INSTANCE.GetCurrentThreadId()
            taken.complete(true)

            val msg = WinUser.MSG()
            // GetMessage returns 0 on WM_QUIT and -1 on error, and either one ends the loop.
            while (user32.GetMessage(msg, null, 0, 0) > 0) {
                if (msg.message == WM_HOTKEY && msg.wParam.toInt() == ID) onPress()
            }
            user32.UnregisterHotKey(null, ID)
        }, "KOne hotkey")
        // Daemon, so a loop that is still running never keeps the process alive.
        pump.isDaemon = true
        pump.start()

        // No answer within two seconds counts as not taken.
        val held = runCatching { taken.get(2, TimeUnit.SECONDS) }.getOrDefault(false)
        if (held) loop = pump
        return held
    }

    private fun letGo() {
        val pump = loop ?: return
        User32.INSTANCE.PostThreadMessage(threadId, WinUser.WM_QUIT, WinDef.WPARAM(0), WinDef.LPARAM(0))
        pump.join(1000)
        loop = null
    }

    companion object {
        const val KEYS = "Ctrl+Alt+K"

        private const val ID = 1
        private const val MOD_CONTROL = 0x2
        private const val MOD_ALT = 0x1
        /**
         * Holding the keys down fires once, not repeatedly.
         */
        private const val MOD_NOREPEAT = 0x4000
        private const val VK_K = 0x4B
        private const val WM_HOTKEY = 0x0312
    }
}
