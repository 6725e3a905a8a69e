package cc.selnobex.kone.app

import androidx.compose.runtime.internal.StabilityInferred
import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.RouteProbe
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.Why
import cc.selnobex.kone.ui.DnsLookupState
import cc.selnobex.kone.ui.SiteCheckState
import cc.selnobex.kone.ui.ToolsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.File

// Two site diagnostics: a DNS lookup through every resolver an app could reach, and a
// check of how a site opens straight out and through the nodes.
internal class SiteTools(
    private val scope: CoroutineScope,
    private val preferences: Preferences,
    private val host: Host,
) {

    interface Host {
        val tools: ToolsState
        fun update(change: (ToolsState) -> ToolsState)
        val console: JsonObject?
        val merged: JsonObject?
        val rules: String
        val anyCore: ClashApi?
        val live: ClashApi?
        val adapterOn: Boolean
        val proxied: Int?
        val nodes: List<SourceNode>
        fun delay(tag: String): Int?
        fun inUse(): String?
        fun nameOf(tag: String): String
        fun addSite(site: String, direct: Boolean): Boolean
        fun hint(text: String)
        fun freePort(): Int
        fun token(): String
        val core: File?
    }

    /** Ask each resolver the way an app would, showing each answer as it lands;
     *  false when the input is not a usable name. */
    fun lookUp(input: String): Boolean {
        val name = DnsLookup.clean(input) ?: return false
        // A lookup already running is left alone, and the call still reports the input as usable.
        if (host.tools.lookup?.running == true) return true
        // A refused name is reported without asking any resolver.
        val refused = DnsLookup.refused(name, host.console)
        // These are read once here, so the queries use the settings as they were when the lookup
        // began.
        val ipv6 = preferences.ipv6
        val api = host.anyCore
        val via = host.adapterOn
        val port = host.proxied
        val ways = buildList<Pair<String, () -> Check>> {
            add(tr("Apps") to { DnsLookup.system(name) })
            if (api != null) add("KOne" to { DnsLookup.core(api, name, ipv6) })
            // The direct resolver is only asked while the adapter is off.
            if (!via) add(
                "Direct" to { DnsLookup.direct(DnsLookup.directServer(preferences.directDns, preferences.region), name) },
            )
            add(tr("Remote") to { DnsLookup.remote(DnsLookup.remoteUrl(preferences.remoteDns), name, port) })
        }
        if (refused) {
            host.update {
                it.copy(lookup = DnsLookupState(name, emptyList(), running = false,
                    verdict = DnsLookup.verdict(emptyList(), refused = true, ipv6 = ipv6)))
            }
            return true
        }
        // Each slot is filled by its own coroutine. show() rebuilds the whole list each time one
        // lands, so answers appear in resolver order whatever order they arrive in.
        val done = arrayOfNulls<Check>(ways.size)
        fun show() {
            // A resolver that has not answered yet keeps its title with a Running outcome.
            val checks = ways.mapIndexed { i, (title, _) -> done[i] ?: Check(title, Outcome.Running) }
            // The verdict is only worked out once every resolver has answered.
            val finished = done.all { it != null }
            host.update {
                it.copy(lookup = DnsLookupState(name, checks, running = !finished,
                    verdict = if (finished) DnsLookup.verdict(checks, refused = false, ipv6 = ipv6) else null))
            }
        }
        show()
        scope.launch {
            coroutineScope {
                ways.forEachIndexed { i, (_, ask) ->
                    launch {
                        done[i] = withContext(Dispatchers.IO) { ask() }
                        show()
                    }
                }
            }
        }
        return true
    }

    /** Check how the site opens straight out and through the node in use and the
     *  fastest others; false when the input is not a usable name. */
    fun checkSite(input: String): Boolean {
        val site = DnsLookup.clean(input) ?: return false
        // A check already running is left alone, and the call still reports the input as usable.
        if (host.tools.site?.running == true) return true
        // A site the provider blocks is reported without probing any node.
        if (DnsLookup.refused(site, host.console)) {
            settle(site, tr("Your provider blocks {0}", site))
            return true
        }
        val core = host.core
        val source = host.merged
        if (core == null || source == null) {
            settle(site, if (core == null) tr("Site checks need KOne installed")
            else tr("Waiting for the console's nodes"))
            return true
        }
        val nodes = host.nodes
        val inUse = host.inUse()
        // The node in use comes first, then the others by delay; "auto" or a node that
        // is no longer listed is skipped.
        val current = inUse?.takeIf { it != "auto" && nodes.any { n -> n.tag == it } }
        val others = nodes.map { it.tag }
            .filter { it != current }
            .sortedWith(compareBy<String> { host.delay(it) ?: Int.MAX_VALUE })
        // At most four nodes: the one in use plus the three lowest delays, or four by delay when
        // none is in use. Nodes without a delay sort last.
        val picked = (listOfNotNull(current) + others).take(4)
        val ways = listOf("direct" to tr("Straight out")) + picked.map { it to host.nameOf(it) }
        val live = host.live
        val port = host.proxied
        val lists = Why.Lists(preferences.bypass, preferences.direct, preferences.proxied)
        val rules = host.rules
        // The "Now" row appears only with a live connection, and it stays first in the final rows
        // too.
        val first = listOfNotNull(live?.let { Check(tr("Now"), Outcome.Running) })
        host.update {
            it.copy(site = SiteCheckState(site, first + ways.map { (_, title) -> Check(title, Outcome.Running) }, true))
        }
        scope.launch {
            // The live connection is checked alongside the probe.
            val now = live?.let { api ->
                async(Dispatchers.IO) { SiteCheck.now(RouteProbe.find(site, port, api), lists, host::nameOf) }
            }
            // All ways are probed in parallel through one throwaway KOne instance.
            val tries = withContext(Dispatchers.IO) {
                val api = CoreApi(host.freePort(), host.token())
                // A config that fails to build becomes null, so every way is reported with no
                // delay instead of the check failing.
                val config = runCatching {
                    KoneConfig.build(source, rules, api, tun = false, mode = "Global",
                        region = preferences.region).config.toString()
                }.getOrNull()
                val tester = Probe(core)
                try {
                    // The probe counts as up only if the config built, the process started and its
                    // API answered; polling is 50 tries 200 ms apart, so about 10 s at most before
                    // giving up.
                    val up = config != null && tester.start(config) && run {
                        val clash = ClashApi(api)
                        (0 until 50).any { if (clash.answers()) true else { Thread.sleep(200); false } }
                    }
                    coroutineScope {
                        ways.map { (tag, title) ->
                            async {
                                SiteCheck.Try(tag, title,
                                    if (up) ClashApi(api).delay(tag, 8000, SiteCheck.url(site)) else null)
                            }
                        }.awaitAll()
                    }
                } finally {
                    // The throwaway instance is stopped even when starting, polling or a probe
                    // throws.
                    tester.stop()
                }
            }
            // The first try is always "direct", because the ways list starts with it and awaitAll
            // keeps the list order.
            val way = SiteCheck.way(tries.first().millis, tries.drop(1).map { it.millis })
            val awaited = now?.await()
            val rows = listOfNotNull(awaited) + SiteCheck.rows(tries)
            host.update {
                it.copy(site = SiteCheckState(site, rows, running = false,
                    verdict = SiteCheck.verdict(site, way), way = way))
            }
        }
        return true
    }

    /** Add the checked site to the direct or proxied list and close the check. */
    fun keepSite(direct: Boolean) {
        val site = host.tools.site?.site ?: return
        // The check stays open when the site could not be added.
        if (host.addSite(site, direct)) {
            host.hint(if (direct) "$site now goes straight out" else "$site now goes through the node")
            host.update { it.copy(site = null) }
        }
    }

    /** Drop a site check that has finished; a running one stays. */
    fun clearSite() {
        // A running check cannot be cleared, so its results still have somewhere to land.
        if (host.tools.site?.running != true) host.update { it.copy(site = null) }
    }

    fun clearLookup() {
        // A running lookup cannot be cleared, so its answers still have somewhere to land.
        if (host.tools.lookup?.running != true) host.update { it.copy(lookup = null) }
    }

    /** Show a site check outcome reached without probing. */
    private fun settle(site: String, verdict: String) {
        host.update { it.copy(site = SiteCheckState(site, emptyList(), running = false, verdict = verdict)) }
    }
}
