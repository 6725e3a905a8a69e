package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onNotice receives user-facing messages such as "Reconnected"; the launched work runs on the Main
 * dispatcher, so these calls come from it.
 */
class AppModel(val onNotice: (String) -> Unit) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main confines the
     * connection state to one thread while blocking calls hop to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val preferences = Preferences(appContext)

    /** The service link while connected through it, and the control API once the core runs. */
    private var service: ServiceLink? = null
    private var clash: ClashApi? = null

    private var probeApi: CoreApi? = null

    /** Tags of the nodes the current connection was started with. */
    private var runningTags: Set<String> = emptySet()

    private val continuity = NodeContinuity(preferences)

    private var nodes: List<SourceNode> = emptyList()

    // --- connection ---
    private var connection = Connection.Off
    private var notice: String? = null

    /** Whether the user wants the connection up, as opposed to its reported state. */
    private var wanted = false
    private var attempts = 0
    private var held = false
    private var told = false
    private var restarting = false
    private var staleCore = false

    /** Set when no adapter is available, so connecting goes straight to the proxy path. */
    private var noAdapter = false

    fun connect() {
        // A source is usable only if it has a build.
        val source = source()?.takeIf { builtOf(it) != null }
        if (source == null) {
            wanted = false
            preferences.connected = false
            say(tr("No nodes found"))
            return
        }
        val built = builtOf(source)
        val running = built?.nodes ?: emptyList()
        // A set gives constant-time tag lookups against the nodes the core was started with.
        runningTags = running.mapTo(HashSet()) { it.tag }
        continuity.started(NodeContinuity.Listing.of(built))
        staleCore = false
        connection = Connection.Connecting
        notice = null
        refresh()
        probeApi = null
        if (preferences.way == "Proxy") {
            connectByProxy()
            return
        }
        if (noAdapter) {
            connectByProxy()
            return
        }
        scope.launch {
            val link = withContext(Dispatchers.IO) { startLink(this@AppModel) }
            val refused = if (link == null) {
                "no service"
            } else {
                withContext(Dispatchers.IO) { refusedBy(link, source, running) }
            }
            if (link == null || refused != null) {
                link?.close()
                val end = refused ?: "no service"
                if (wanted && withoutAdapter(end)) {
                    // No usable service: carry on through the proxy instead.
                    connectByProxy(true)
                } else {
                    ended(end)
                }
                return@launch
            }
            service = link
            // The connection may have been turned off while the link was opening.
            if (!wanted) withContext(Dispatchers.IO) { attachLink(link) }
            // Log offset: each poll asks only for lines after this and moves it on to state.next.
            var lines = 0L
            var runObserved = false
            var end = "exited"
            restarting = false
            var asked = System.currentTimeMillis()
            while (isActive) {
                // A null status ends polling with end still "exited", which counts as a proxy
                // fallback case.
                val state = withContext(Dispatchers.IO) { statusOf(link, lines) } ?: break
                appendLogs(state.logs)
                lines = state.next
                val clashPort = state.api
                // The clash == null check makes this run once per start, on the first running
                // report.
                if (state.state == "running" && clash == null && clashPort != null) {
                    runObserved = true
                    follow(ClashApi(clashPort) { continuity.running })
                    if (told) onNotice(tr("Reconnected"))
                    attempts = 0
                    held = true
                    told = false
                }
                if (state.state == "stopped") {
                    // A restart asked for here is not a real end.
                    end = if (restarting) "restart" else state.end
                    break
                }
                // After a gap of over 20 s between polls, check that the node in use still
                // answers, and restart the core if it does not.
                delay(1_000)
                val now = System.currentTimeMillis()
                // For example, asked = 100_000 and now = 121_500 give a 21.5 s gap, which counts
                // as stalled.
                val stalled = now - asked > 20_000
                asked = now
                val clashNow = clash
                // !restarting stops a second restart while one is still pending.
                if (stalled && clashNow != null && !restarting) {
                    // With no node in use and an empty list, current is null, answers is false,
                    // and the core restarts.
                    val current = inUse() ?: nodes.firstOrNull()?.tag
                    val answers = current != null && withContext(Dispatchers.IO) { answersOf(clashNow, current) }
                    if (!answers) {
                        restarting = true
                        withContext(Dispatchers.IO) { restartLink(link) }
                    }
                }
            }
            withContext(Dispatchers.IO) { closeLink(link) }
            // A core that never ran falls back to the proxy path; anything else ends here.
            if (wanted && !runObserved && !restarting && withoutAdapter(end)) {
                connectByProxy(true)
            } else {
                ended(end)
            }
        }
    }

    /** Ends after which the proxy path may be tried instead. */
    private fun withoutAdapter(end: String): Boolean =
        end == "no service" || end == "failed" || end.startsWith("exited")
}
