package cc.selnobex.kone.app

import cc.selnobex.kone.core.Carried
import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Why
import cc.selnobex.kone.ui.ToolsState
import cc.selnobex.kone.ui.UsageDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Tools page's live connections, the traffic they count up, the sites that seem to need the
 * node, and the usage breakdown.
 */
class ConnectionsPage(
    private val scope: CoroutineScope,
    private val traffic: Traffic,
    private val host: Host,
) {
    interface Host {
        val tools: ToolsState
        fun update(change: (ToolsState) -> ToolsState)
        /** The running core's API, or null when offline. */
        val api: ClashApi?
        val lists: Why.Lists
        val mode: String
        fun inUse(): String?
        fun nameOf(tag: String): String
        /** Connections through [tag] keep failing. */
        fun stalling(tag: String)
        fun addSite(site: String, direct: Boolean): Boolean
        fun hint(text: String)
        fun notice(text: String)
    }

    private val watch = ConnectionWatch()

    /** The page is on screen and polls the connections itself. */
    var showing = false
        private set

    private var polling: Job? = null

    // When the node in use was last reported as stalling.
    private var stalledAt = 0L

    /** Polls the live connections once a second while [on]. */
    fun watch(on: Boolean) {
        if (on == showing) return
        showing = on
        polling?.cancel()
        polling = null
        if (!on) {
            host.update { it.copy(carried = null) }
            return
        }
        polling = scope.launch {
            while (isActive) {
                val api = host.api
                val snapshot = api?.let { withContext(Dispatchers.IO) { it.connections() } }
                if (snapshot != null) {
                    count(snapshot)
                    host.update { it.copy(carried = shown(snapshot)) }
                } else {
                    host.update { it.copy(carried = null) }
                }
                delay(1_000)
            }
        }
    }

    /** Counts one snapshot into the traffic totals and the connection watch. */
    fun count(snapshot: Carried) {
        val now = System.currentTimeMillis()
        traffic.sample(snapshot.connections, host::nameOf, now)
        watch.sample(snapshot.connections, now)
        val tag = host.inUse()
        // Reported at most once per stall window, so one stall tests the node once.
        if (tag != null && now - stalledAt > ConnectionWatch.STALL_WINDOW && watch.stalling(tag, now)) {
            stalledAt = now
            host.stalling(tag)
        }
        advise()
    }

    /** Sends [site] direct or through the node from now on. */
    fun sendSite(site: String, direct: Boolean) {
        if (host.addSite(site, direct)) {
            host.hint(if (direct) tr("{0} now goes direct", site) else tr("{0} now goes through the node", site))
        }
    }

    /** Sends an advised site through the node, and stops advising on it. */
    fun takeAdvice(site: String) {
        watch.dismiss(site)
        sendSite(site, false)
        advise()
    }

    fun dismissAdvice(site: String) {
        watch.dismiss(site)
        advise()
    }

    /** Opens the usage breakdown for [span] days, or closes it when null. */
    fun showUsage(span: Int?) {
        val details = span?.let {
            UsageDetails(it, traffic.top(TrafficBy.Node, it), traffic.top(TrafficBy.App, it), traffic.daily(it))
        }
        host.update { it.copy(details = details) }
    }

    /** Closes one connection, or all of them when [id] is null. */
    fun close(id: String?) {
        val api = host.api ?: return
        scope.launch {
            val closed = withContext(Dispatchers.IO) { api.close(id) }
            if (!closed) host.notice(tr("The connection could not be closed"))
        }
    }

    /** The snapshot as shown: node names for tags, and why each connection went its way. */
    private fun shown(snapshot: Carried): Carried = snapshot.copy(
        connections = snapshot.connections.map { connection ->
            connection.copy(
                via = if (connection.via.isEmpty() || connection.via == ConnectionWatch.DIRECT) connection.via
                else host.nameOf(connection.via),
                why = Why.explain(connection.rule, host.lists) ?: connection.why,
            )
        },
    )

    /** Advice only counts in Rule mode, where the user's site lists decide. */
    private fun advise() {
        val advice = if (host.mode == "Rule") watch.advice() else emptyList()
        if (advice != host.tools.siteAdvice) host.update { it.copy(siteAdvice = advice) }
    }
}
