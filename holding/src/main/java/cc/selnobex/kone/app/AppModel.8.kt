package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.ToolsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AppModel {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the rest of the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val preferences = Preferences()
    internal val health = Health()
    private val steer = Steer()

    private var drivenPick: String? = null
    private var nodes = listOf<SourceNode>()

    internal var connection: Connection = Connection.Idle
    private var autoNow: String? = null
    internal var seconds = 0L

    internal var service: ServiceLink? = null
    internal var clash: ClashApi? = null
    private var following: Job? = null
    private var swept = 0L
    /**
     * Conflated, so repeated trySend calls before a receive collapse into one pending signal and
     * never suspend.
     */
    private val sweepNow = Channel<Unit>(Channel.CONFLATED)
    private var restarting = false
    private var staleCore = false
    private var proxied: Int? = null
    private var noAdapter = false

    private val signIns = SignInNetworks({ clash }, { log(it) }, scope)
    private val connections = ConnectionsPage({ clash }, { log(it) }, scope)
    private val nudges = Channel<Unit>(Channel.CONFLATED)

    fun sendSite(site: String, direct: Boolean) { connections.sendSite(site, direct) }

    fun takeAdvice(site: String) { connections.takeAdvice(site) }
    fun dismissAdvice(site: String) { connections.dismissAdvice(site) }

    fun showUsage(span: Int?) { connections.showUsage(span) }

    fun closeConnection(id: String?) { connections.close(id) }

    /** Applies a changed setting according to the connection state. */
    private fun reload() {
        when (connection) {
            Connection.Idle -> {}
            Connection.Online -> restart()
            // Remembered and applied once the connection is online.
            Connection.Connecting -> staleCore = true
        }
    }

    /**
     * Any api other than the current core gets true without the tag being checked.
     */
    internal fun asks(api: ClashApi, tag: String): Boolean = api !== clash || carried(tag)

    private fun restart() {
        if (connection != Connection.Online) return
        // While proxied is set, the restart is only flagged through restarting and not started
        // here.
        if (proxied != null) {
            restarting = true
            return
        }
        val link = service ?: return
        restarting = true
        scope.launch(Dispatchers.IO) { link.restart() }
    }

    /** Picks how apps reach the tunnel, "Adapter" or "Proxy", and restarts the core to apply it. */
    fun pickWay(way: String) {
        // Any other value is ignored and leaves the preferences unchanged.
        if (way != "Adapter" && way != "Proxy") return
        preferences.setWay(way)
        noAdapter = false
        setTools(getTools().copy(way = way))
        restart()
    }

    /** Marks the connection online for [api] and starts watching it. */
    private fun follow(api: ClashApi) {
        clash = api
        connection = Connection.Online
        seconds = 0L
        refresh()
        // A setting changed while connecting is applied now that it is live.
        if (staleCore) { staleCore = false; scope.launch { restart() } }

        following = scope.launch { watch(api) }
    }

    /** Steers the selected node for as long as [api] is the current core. */
    internal suspend fun watch(api: ClashApi) {
        // The first check runs five seconds after going online.
        delay(5000L)
        while (true) {
            // Identity check: once another core replaces this one, this loop ends.
            if (clash !== api) return
            val chosen = getSelectedNode()
            val region = regionOf(chosen)
            // "auto" is driven here only while getAuto() is on; otherwise it falls through to
            // region or guard.
            if (chosen == "auto" && getAuto()) {
                steerAutomatic(api)
            } else if (region != null) {
                steerRegion(api, region)
            } else if (chosen != null) {
                guard(api, chosen)
            }

            val tag = inUse()
            if (tag != null) {
                // Three failures start a sign-in check; two answers report it answered.
                if (health.failing(tag) >= 3) {
                    signIns.look()
                } else if (health.answering(tag) >= 2) {
                    signIns.answered()
                }
                if (Sweeps.afterFailure(health.failing(tag), System.currentTimeMillis() - swept)) {
                    sweepNow.trySend(Unit)
                }
            }
            // Checks again on a nudge, or after 15 seconds at the latest.
            withTimeoutOrNull(15000L) { nudges.receive() }
        }
    }

    private suspend fun steerAutomatic(api: ClashApi) {
        // The core is asked only until a pick of our own exists.
        val current = drivenPick ?: withContext(Dispatchers.IO) { api.current("auto") }
        if (current != null) testOne(api, current)
        // The test suspends, so the core or the selection may have changed meanwhile.
        if (clash !== api || getSelectedNode() != "auto") return

        val next = steer.next(current, nodes.map { it.tag })
        if (next != null && withContext(Dispatchers.IO) { api.select("auto", next) }) {
            // Connections through a failing node are dropped once it is left.
            if (current != null && health.failing(current) >= 3) closeVia(api, current)
            // Set only after the core accepted the select.
            drivenPick = next
            log(tr("Automatic: {0}", nameOf(next)))
        }
        autoNow = drivenPick ?: current
        refresh()
    }
}
