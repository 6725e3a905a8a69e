package cc.selnobex.kone.app

import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.shared.Countries
import cc.selnobex.kone.ui.Node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppModel(private val store: Store) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Imported nodes. */
    private val imports = Imports(store)

    /** Tags of the nodes that came from imports — source of the Imported group. */
    private var importedTags: Set<String> = emptySet()

    /** Imported tags in order. */
    private var importedOrder: List<String> = emptyList()

    /** Subscriptions and the nodes they keep. */
    private val subscriptions = Subscriptions(store)

    /** Which subscription contributed each subscribed node tag — its group. */
    private var subscribed: Map<String, Subscription> = emptyMap()

    /** Per-node health. */
    internal val health = Health(store)

    /** Decides whether a new node listing drops [probeApi]. */
    internal val continuity = NodeContinuity()

    /** Rule settings; told which countries have nodes. */
    private val ruleBook = RuleBook(store)

    private var nodes: List<SourceNode> = emptyList()

    /** Latest measured delay per node tag — feeds the Automatic choice. */
    internal val delays = HashMap<String, Int>()

    private var tab: String = "Automatic"

    /** Which node Automatic last chose. */
    private var autoNow: String? = null

    /** Message set by [say]. */
    private var notice: String? = null

    /** Transient message set by [hint]. */
    private var hint: String? = null

    /** Cleared when [NodeContinuity.listed] reports a new listing. */
    private var probeApi: CoreApi? = null

    companion object

    /**
     * The merged config source: the first candidate that builds, going from all nodes,
     * to imports without subscription nodes, to no nodes at all; falls back to the last.
     */
    private fun merged(): Merge.Merged? {
        // Tiers differ only in which node lists are emptied. List sizes stay the same, so group
        // indexes always line up with imports then subscriptions.
        val managed = baseSource()
        val all = listOf(imports.all) + subscriptions.all.map { it.kept.nodes }
        val tiers = listOf(
            all,
            listOf(imports.all) + subscriptions.all.map { emptyList<String>() },
            all.map { emptyList<String>() },
        )
        // If no tier builds, the no-node tier is still returned even though it failed to build.
        return tiers.asSequence().map { Merge.into(managed, it) }
            .firstOrNull { builds(it.source) } ?: Merge.into(managed, all.map { emptyList<String>() })
    }

    /** Whether a source builds. */
    private fun builds(source: JsonObject): Boolean =
        runCatching { KoneConfig.build(source, getRules(), CoreApi(9090, "list")) }.isSuccess

    /** Just the merged source. */
    private fun source(): JsonObject? = merged()?.source

    /** The built config for a source, or null when it fails to build. */
    private fun builtOf(source: JsonObject): KoneConfig.Built? =
        runCatching { KoneConfig.build(source, getRules(), CoreApi(9090, "list")) }.getOrNull()

    /** Rebuilds the node listing, its groups and the selected tab from the merged source. */
    private fun loadNodes() {
        val merged = merged()
        // Group 0 is the imports group because imports.all comes first in every tier.
        importedOrder = merged?.groups?.firstOrNull() ?: emptyList()
        importedTags = importedOrder.toSet()
        // Subscriptions pair with the groups after the imports group, in order. A tag found in two
        // subscriptions maps to the later one.
        subscribed = merged?.let { m ->
            subscriptions.all.zip(m.groups.drop(1))
                .flatMap { (sub, tags) -> tags.map { it to sub } }.toMap()
        } ?: emptyMap()
        val built = merged?.source?.let { builtOf(it) }
        nodes = built?.nodes ?: emptyList()
        // probeApi is cleared only when the listing is reported as new. An unchanged rebuild keeps
        // it.
        if (continuity.listed(NodeContinuity.Listing.of(built))) probeApi = null
        // Health entries for tags no longer listed are dropped.
        health.forget(nodes.map { it.tag }.toHashSet())
        val present = nodes.mapNotNull { it.country }.toHashSet()
        // Countries keep the Countries.all order, limited to those that have nodes.
        val countries = Countries.all.map { it.code }.filter { it in present }
        ruleBook.countriesChanged(countries)
        // The tab is recomputed only when its category has disappeared.
        if (tab !in categories()) tab = when {
            getSelectedNode() == "auto" && getAuto() -> "Automatic"
            // Prefer the selected node's category over the first node's.
            regionOf(getSelectedNode()) == null -> categoryOf(nodes.firstOrNull { it.tag == getSelectedNode() } ?: nodes.firstOrNull())
            else -> regionOf(getSelectedNode())!!
        }
        refresh()
    }

    /** The category a node is listed under: its country, else its import or subscription. */
    private fun categoryOf(node: SourceNode?): String {
        // A known country name takes precedence over the import or subscription group. An unknown
        // code falls through to those.
        node?.country?.let { Countries.byCode(it)?.zh?.let { name -> return name } }
        if (node == null) return "Node"
        if (node.tag in importedTags) return "Imported"
        return subscribed[node.tag]?.name ?: "Node"
    }

    /** Categories in display order: Automatic when offered, then each node's category. */
    private fun categories(): List<String> =
        (if (getAuto()) listOf("Automatic") else emptyList()) + nodes.map(::categoryOf).distinct()

    /** Automatic is offered only with at least two nodes. */
    private fun getAuto() = nodes.size >= 2

    /** Automatic's pick: the node it last chose, else the one with the lowest measured delay. */
    private fun autoPick() =
        autoNow?.let { now -> nodes.firstOrNull { it.tag == now } }
            ?: nodes.filter { delays[it.tag] != null }
                .minByOrNull { delays[it.tag]!! }

    private fun autoNode(): Node {
        val pick = autoPick()
        return Node(
            "auto", pick?.let { "Automatic · ${it.name}" } ?: "Automatic",
            pick?.country, "Automatic", pick?.let { delays[it.tag] }, pick != null)
    }

    /** Shows a hint that clears itself after six seconds unless replaced. */
    private fun hint(text: String) {
        hint = text
        refresh()
        scope.launch {
            delay(6000)
            // The check compares text, so an earlier timer clears the same text shown again before
            // its own six seconds are up.
            if (hint == text) { hint = null; refresh() }
        }
    }

    /** Shows a notice. */
    private fun say(text: String) { notice = text; refresh() }
}
