package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.LocalCore
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(
    val preferences: Preferences,
    /** The core running on this device, when there is one. */
    private val local: LocalCore? = null,
) {
    var onNotice: (String) -> Unit = {}

    /**
     * State fields are only written on Main; blocking work below is wrapped in
     * withContext(Dispatchers.IO). SupervisorJob keeps one failed launch from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Node tags the running core's configuration knows. */
    private var runningTags = emptySet<String>()
    private val continuity = NodeContinuity()
    private val keeper = ListKeeper(
        connected = { connection == Connection.Connected },
        configured = ::source,
        reconcile = { refresh() },
        onNotice = { onNotice(it) },
    )

    private var connection: Connection = Connection.Connecting
    private var probeApi: CoreApi? = null

    /** Whether the user wants us running. */
    private var wanted = false
    /** How many times we have tried to bring the core back. */
    private var attempts = 0
    /** True once a core has been up far enough to talk. */
    private var held = false
    /** Whether we have shown a notice since the last good core. */
    private var told = false
    /** True while a reload is bringing the core down on purpose. */
    private var restarting = false
    private var staleCore = false
    /** The local proxy port while the core is serving it. */
    private var proxied: Int? = null
    private var noAdapter = false

    private fun connectByProxy(fellBack: Boolean = false) {
        val core = local
        val source = source()
        if (core == null || source == null) return ended("no service")
        val built = builtOf(source)
        val listed = built?.nodes.orEmpty()
        // An unbuildable source leaves this empty rather than keeping the previous core's tags.
        runningTags = listed.mapTo(hashSetOf()) { it.tag }
        continuity.started(NodeContinuity.Listing.of(built))
        staleCore = false
        // Set only on a fallback and never cleared here.
        if (fellBack) noAdapter = true
        connection = Connection.Connecting
        refresh()

        scope.launch {
            // The previous core must be down before new ports are picked and a new core is
            // started.
            withContext(Dispatchers.IO) { stopOldCore() }
            probeApi = null
            // The API and the proxy each get their own free port.
            val api = CoreApi(freePort(), token())
            val port = freePort()
            val known = withContext(Dispatchers.IO) { listedNodes() }
            // Record the listing before building, so routesWith(known) sees the same nodes.
            keeper.setRunning(known)
            // A build error ends as "failed" instead of escaping the coroutine.
            val config = runCatching {
                KoneConfig.build(
                    source, rules, api, startTag(selectedNode), false, mode = preferences.mode,
                    lan = preferences.bypass, proxyPort = port, extraDirect = preferences.direct,
                    extraProxy = preferences.proxied, autoRoutes = keeper.routesWith(known),
                    adBlock = preferences.blockAds, remoteDns = preferences.remoteDns,
                    directDns = preferences.directDns, ipv6 = preferences.ipv6,
                    managedHosts = preferences.hosts, fallbackDns = preferences.nameServers,
                    unmatchedDirect = preferences.unmatchedDirect, groupRegion = preferences.region, fakeIp = preferences.fakeIp,
                ).config.toString()
            }.getOrNull() ?: return@launch ended("failed")
            val loaded = withContext(Dispatchers.IO) { startCore(core, config) }
            if (!loaded) return@launch ended("failed")

            val running = ClashApi(api) { continuity.running }
            val ready = withContext(Dispatchers.IO) { running.waitReady() }
            // The user may have stopped while we waited, so recheck wanted before binding.
            if (!ready || !wanted) {
                withContext(Dispatchers.IO) { stopProbe(core) }
                return@launch ended(if (!wanted) "stopped" else core.end)
            }

            // The port is bound only once the core answers, and proxied is set only after it
            // binds.
            val bound = withContext(Dispatchers.IO) { bindPort(port) }
            if (!bound) {
                withContext(Dispatchers.IO) { stopProbe(core) }
                return@launch ended(if (!wanted) "stopped" else "failed")
            }

            proxied = port
            if (fellBack) {
                val others = withContext(Dispatchers.IO) { otherAdapters() }
                val why = if (others.isEmpty()) "" else " (${others.joinToString()} is on)"
                log(tr("The adapter is unavailable{0}; switching to the system proxy", why))
                onNotice(tr("The adapter is unavailable{0}; using the system proxy", why))
            }
            // Only say "Reconnected" if a notice went out since the last good core.
            if (told) onNotice(tr("Reconnected"))
            follow(running)
            attempts = 0
            held = true
            told = false
            restarting = false

            // Check the core and its port once a second until it should end.
            var end: String
            // Checks run in order: user stop, deliberate restart, core exit, then port ownership.
            while (true) {
                delay(1000)
                if (!wanted) {
                    end = "stopped"
                    break
                }
                if (restarting) {
                    end = "restart"
                    break
                }
                if (!core.running) {
                    end = core.end
                    break
                }
                val ours = withContext(Dispatchers.IO) { probePort(port) }
                if (!ours) {
                    // The port is lost: stop without reconnecting.
                    wanted = false
                    end = "stopped"
                    break
                }
            }
            withContext(Dispatchers.IO) { stopProbe(core) }
            proxied = null
            ended(end)
        }
    }

    companion object
}
