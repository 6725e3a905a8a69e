/*
 * On Windows only, a daemon thread blocks on the system's address change notification, waits for
 * addresses to settle, then re-reads the adapters and hands the callback the addresses lost and
 * gained. Each round compares against the previous snapshot, which it then replaces, so repeated
 * notifications with no real difference stay silent.
 */
package cc.selnobex.kone.app

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import kotlin.concurrent.thread

// Notices when the set of useful adapter addresses really changed.
class NetworkChanges(private val onChange: (Change) -> Unit) {

    data class Change(val lost: Set<String>, val gained: Set<String>)

    fun start() {
        if (!Places.windows) return
        thread(isDaemon = true, name = "kone-network") {

            var before = addresses(Conflicts.adapters())
            while (true) {

                // Blocks until Windows reports an address table change.
                val result = runCatching { Iphlpapi.INSTANCE.NotifyAddrChange(null, null) }
                    .getOrDefault(-1)
                // A non-zero result, including a failed native call mapped to -1, ends the thread
                // for good, so later changes go unreported.
                if (result != 0) return@thread

                // Waits for the addresses to settle before reading them again.
                Thread.sleep(SETTLE_MILLIS)
                val after = addresses(Conflicts.adapters())
                change(before, after)?.let(onChange)
                before = after
            }
        }
    }

    private interface Iphlpapi : StdCallLibrary {
        fun NotifyAddrChange(handle: Pointer?, overlapped: Pointer?): Int

        companion object {
            val INSTANCE: Iphlpapi by lazy { Native.load("iphlpapi", Iphlpapi::class.java) }
        }
    }

    companion object {
        const val SETTLE_MILLIS = 1500L

        /**
         * Keeps IPv4 addresses of up adapters, minus loopback and link-local ones.
         */
        fun addresses(adapters: List<Conflicts.Adapter>): Set<String> = adapters.asSequence()
            .filter { it.up && it.addresses.none { address -> address == "172.19.0.1" } }
            .flatMap { it.addresses.asSequence() }
            .filter { ':' !in it && !it.startsWith("127.") && !it.startsWith("169.254.") }
            .toSet()

        /**
         * Before {a, b} and after {b, c} gives lost {a} and gained {c}.
         */
        fun change(before: Set<String>, after: Set<String>): Change? =
            if (before == after) null else Change(before - after, after - before)
    }
}
