package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.ExitTrace
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Countries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AppModel {
    val preferences = Preferences()

    val delays = HashMap<String, Int?>()

    val health = Health()

    private var hint: String? = null

    private var exit: String? = null

    /** The node used in place of the chosen one while the chosen one isn't answering. */
    private var standIn: String? = null

    private val continuity = NodeContinuity()

    private var onNotice: (String) -> Unit = { _ -> }

    private var nodes: List<SourceNode> = emptyList()

    var clash: ClashApi? = null

    private var proxied: Int? = null

    /**
     * Retests the chosen node and any stand-in. Goes back to the chosen node once it answers again;
     * otherwise, with failover on, moves away from a node that keeps failing to the best other one,
     * measuring up to five of the fastest known ones first when none is known to be good.
     */
    private suspend fun guard(api: ClashApi, chosen: String) {
        testOne(api, chosen)
        standIn?.let { testOne(api, it) }
        // Measuring suspends, so the client or the selection may have changed meanwhile; acting on
        // a stale choice would switch the wrong node.
        if (clash !== api || getSelectedNode() != chosen) return
        val away = standIn
        val failedNode = away ?: chosen
        // Returning needs at least two answers from the chosen node plus a confirmation, so one
        // lucky reply doesn't flip back.
        if (away != null && health.answering(chosen) >= 2) {
            val back = withContext(Dispatchers.IO) { confirmStandIn(api, chosen) }
            if (!back) return
            standIn = null
            closeVia(api, away)
            tellConnection(tr("Back on {0}", nameOf(chosen)))
            return
        }
        // Failover acts only after at least three failures of the node in use.
        if (!preferences.getFailover() || health.failing(failedNode) < 3) return
        val candidates = nodes.map { it.tag } - chosen - failedNode
        // Unmeasured tags sort last via Int.MAX_VALUE; if no candidate is known good, the five
        // fastest are measured and best is asked again, and if still none, nothing changes.
        val next = health.best(candidates) ?: run { measureSome(api, candidates.sortedBy { delays[it] ?: Int.MAX_VALUE }.take(5)); health.best(candidates) } ?: return
        // Checked again because measuring may have outlived this client.
        if (clash !== api) return
        val js = withContext(Dispatchers.IO) { confirmBest(api, next) }
        if (!js) return
        standIn = next
        closeVia(api, failedNode)
        tellConnection("${nameOf(chosen)} is not answering; using ${nameOf(next)}")
    }

    /** Measures one node's delay and records it in the health and delay tables. */
    suspend fun testOne(api: ClashApi, tag: String) {
        if (!asks(api, tag)) return
        val now = continuity.measuring(tag)
        val tested = continuity.running
        val d = withContext(Dispatchers.IO) { measureTag(api, tag, tested) }
        // The client may have been replaced while measuring; the result then belongs to no running node.
        if (clash !== api) return
        // The result is dropped when now() yields no tag to record it under.
        val next = now() ?: return
        health.record(next, d)
        delays[next] = d
        refresh()
    }

    private suspend fun measureSome(api: ClashApi, tags: List<String>): List<Unit> = coroutineScope {
        tags.map { tag -> async { testOne(api, tag) } }.awaitAll()
    }

    private suspend fun closeVia(api: ClashApi, tag: String): Unit = withContext(Dispatchers.IO) { closeTag(api, tag) }

    /** The node's name, else "Through" and the country of a via tag, else the tag itself. */
    private fun nameOf(tag: String): String {
        nodes.firstOrNull { it.tag == tag }?.name?.let { return it }
        return UserRules.viaOf(tag)?.let { "Through " + (Countries.byCode(it)?.en ?: it) } ?: tag
    }

    private fun tellConnection(message: String) {
        log(message)
        onNotice(message)
        hint(message)
    }

    /** Finds the exit address: up to three tries, two seconds apart. */
    suspend fun detectExit() {
        for (tryNumber in 0 until 3) {
            ExitTrace.detect(proxied)?.let {
                // The exit is written and shown on the main thread.
                withContext(Dispatchers.Main) { exit = it; refresh() }
                return
            }
            delay(2_000)
        }
    }
}
