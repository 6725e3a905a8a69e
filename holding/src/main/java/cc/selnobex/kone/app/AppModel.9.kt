package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Node
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val AUTO_PREFIX = "auto@"
internal const val MIN_REGION = 2

class AppModel {
    val health = Health()
    private val steer = Steer()

    private var drivenPick: String? = null
    private var nodes: List<SourceNode> = emptyList()
    val delays = HashMap<String, Int>()

    var clash: ClashApi? = null

    // A selection of the form "auto@<region>" names a region, if that region exists.
    private fun regionOf(selected: String?): String? {
        if (selected == null || !selected.startsWith(AUTO_PREFIX)) return null
        val id = selected.removePrefix(AUTO_PREFIX)
        return id.takeIf { it in regions() }
    }

    // Regions are categories holding at least two nodes.
    private fun regions(): Set<String> =
        nodes.groupBy { categoryOf(it) }.filterValues { it.size >= MIN_REGION }.keys

    private fun regionNodes(id: String): List<SourceNode> = nodes.filter { categoryOf(it) == id }

    // Prefers the node already driven, then the healthiest, then the lowest known delay, then the first.
    private fun regionPick(id: String): SourceNode? {
        val pool = regionNodes(id)
        drivenPick?.let { tag -> pool.firstOrNull { it.tag == tag }?.let { return it } }
        health.best(pool.map { it.tag })?.let { tag -> return pool.first { it.tag == tag } }
        val everMeasured = pool.filter { delays[it.tag] != null }
        // delays is non-null for every node passing the filter above.
        return everMeasured.minByOrNull { delays[it.tag]!! } ?: pool.firstOrNull()
    }

    /**
     * A selection that is not an existing region, or a region with no pick, is returned unchanged.
     */
    fun startTag(selected: String?): String? = regionOf(selected)?.let { regionPick(it)?.tag } ?: selected

    private fun regionNode(id: String): Node {
        val pick = regionPick(id)
        val name = if (pick != null) "Automatic \u00b7 " + pick.name else "Automatic"
        return Node(
            tag = AUTO_PREFIX + id,
            name = name,
            country = pick?.country,
            category = id,
            delay = pick?.let { delays[it.tag] },
            measured = delays.containsKey(pick?.tag),
        )
    }

    // Keeps the region's current node unless the steer picks another one and switching to it succeeds.
    private suspend fun steerRegion(api: ClashApi, id: String) {
        val pool = regionNodes(id).map { it.tag }
        // A stale driven pick outside this pool is ignored, and the api is asked off the main
        // thread.
        val current = drivenPick?.takeIf { it in pool }
            ?: withContext(Dispatchers.IO) { steerRegionCurrent(api) }?.takeIf { it in pool }

        current?.let { testOne(api, it) }
        // testOne suspends, so the api or the selection may have changed meanwhile; stop if this
        // region is no longer the one driven by the current api.
        if (clash !== api || regionOf(getSelectedNode()) != id) return

        // With fewer than two tested nodes, up to four others besides the current one are measured
        // so the steer has something to compare.
        if (pool.count { health.tested(it) } < 2) {
            measureSome(api, pool.filterNot { it == current }.take(4))
        }

        val next = steer.next(current, pool)
        val landed = next != null && withContext(Dispatchers.IO) { steerProbe(api, next) }
        // If the steer offers nothing or the probe fails, the current node, possibly null, stays
        // the driven pick.
        if (!landed) {
            drivenPick = current
            refresh()
            return
        }

        if (current != null && health.failing(current) >= 3) closeVia(api, current)
        drivenPick = next
        log(tr("Automatic in {0}: {1}", id, nameOf(next)))
        refresh()
    }
}
