package cc.selnobex.kone.app

import cc.selnobex.kone.core.NetworkReach
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.Reach
import cc.selnobex.kone.core.ReachCheck
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.ui.SignInState
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Notices networks that hold traffic for a sign-in page, shows the card for them and watches for the network to open.
 */
class SignInNetworks(
    private val scope: CoroutineScope,
    private val host: Host,
) {
    var state: SignInState? = null
        private set
    private var waiting: Job? = null
    private var asked = 0L
    private var clockSaid = false

    /** The reach check this host is able to run right now, or null when the core is missing or its helper does not come up. */
    suspend fun reach(): ReachCheck? = withContext(Dispatchers.IO) {
        // With the adapter off, the check runs directly and no helper core is started.
        if (!host.adapterOn) return@withContext NetworkReach.check()
        val core = Places.core ?: return@withContext null
        // Port 0 lets the OS pick a free port; the socket is closed at once so the helper can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        // With the adapter on, probe through a helper core with a mixed inbound on a free local port and only a direct outbound.
        val helper = Probe(core)
        try {
            val config = """{"log":{"level":"error"},"inbounds":[{"type":"mixed","listen":"127.0.0.1","listen_port":$port}],"outbounds":[{"type":"direct"}]}"""
            if (!helper.start(config)) return@withContext null
            // Wait up to about three seconds for the helper to listen.
            val up = (0 until 30).any { runCatching { Socket("127.0.0.1", port).close() }.isSuccess.also { if (!it) Thread.sleep(100) } }
            if (up) NetworkReach.check(port) else null
        } finally {
            // The helper is stopped on every path, including a failed start, a helper that never
            // listens, and an exception.
            helper.stop()
        }
    }

    /** Checks the network at most once a minute, and not while a sign-in is being watched. */
    fun look() {
        val now = System.currentTimeMillis()
        // asked is set only after both guards pass, so a call skipped while a sign-in is watched
        // does not push back the next check.
        if (now - asked < 60_000) return
        if (waiting?.isActive == true) return
        asked = now
        scope.launch {
            val reach = reach() ?: return@launch
            if (reach.reach == Reach.SignIn) {
                // Log and notify only on the first detection; later checks just refresh the page.
                if (state == null) {
                    host.log(tr("The network is holding traffic for its sign-in page"))
                    host.notify("This network needs you to sign in")
                }
                state = SignInState(reach.page ?: "http://neverssl.com/", false)
            } else if (state?.waiting != true) {
                state = null
            }
            // Warn once when the clock is off far enough to fail the check.
            Diagnosis.clock(reach.skew)?.takeIf { it.outcome == Outcome.Fail && !clockSaid }?.let {
                clockSaid = true
                host.log(tr("This computer's clock is {0}", it.detail))
                host.notice(tr("Windows' clock is {0}: nodes may turn KOne away. Turn on Set time automatically", it.detail))
            }
            host.refresh()
        }
    }

    /** Opens the sign-in page, then watches up to 15 minutes for the network to open. */
    fun signIn() {
        val current = state ?: return
        // Reconnect afterwards if a connection was wanted or running.
        val resume = host.wanted || !host.idle
        if (!host.idle) host.power()
        state = current.copy(waiting = true)
        host.refresh()
        host.browse(current.page)
        // Only one watch runs at a time.
        waiting?.cancel()
        waiting = scope.launch {
            val give = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15)
            // Gives the page a moment to load before the first check.
            delay(3_000)
            while (System.currentTimeMillis() < give) {
                val reach = withContext(Dispatchers.IO) { NetworkReach.check() }
                if (reach.reach == Reach.Open) {
                    state = null
                    host.hint(tr("Signed in to the network"))
                    host.refresh()
                    // Only power on again if still idle, so a connection started meanwhile is left
                    // alone.
                    if (resume && host.idle) host.power()
                    return@launch
                }
                delay(5_000)
            }
            // After 15 minutes the card is dropped even though the network never opened.
            state = null
            host.notice(tr("The network is still waiting for a sign-in"))
            host.refresh()
        }
    }

    /** Stops watching and drops the sign-in card. */
    fun cancel() {
        waiting?.cancel()
        state = null
        host.refresh()
    }

    /** Stops watching and drops the card, without a refresh, when a connection starts. */
    fun connecting() {
        waiting?.cancel()
        state = null
    }

    /** Drops the card unless a sign-in is being watched. */
    fun answered() {
        val current = state ?: return
        if (current.waiting) return
        state = null
        host.refresh()
    }

    interface Host {
        val adapterOn: Boolean
        val idle: Boolean
        val wanted: Boolean
        fun log(line: String)
        fun refresh()
        fun notify(text: String)
        fun hint(text: String)
        fun notice(text: String)
        fun power()
        fun browse(page: String)
    }
}
