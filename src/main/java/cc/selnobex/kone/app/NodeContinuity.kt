package cc.selnobex.kone.app

import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.RunningNames
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.NodeIdentity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps a selected node tied to the same proxy while the fetched listing changes, and tracks
 * the names the running core's nodes are shown under.
 */
class NodeContinuity(private val host: Host) {

    /**
     * The fetched outbounds and the nodes they hold, keyed by tag.
     */
    class Listing(
        private val outbounds: List<JsonObject>,
        val nodes: List<SourceNode>,
    ) {
        /**
         * Outbounds without a tag are skipped; with duplicate tags the last one wins.
         */
        private val byTag = outbounds.mapNotNull { outbound ->
            getTag(outbound)?.let { it to outbound }
        }.toMap()

        /**
         * In node order; nodes with no matching outbound are dropped.
         */
        val members: List<JsonObject> = nodes.mapNotNull { byTag[it.tag] }

        /**
         * Each node's identity key, taken from its outbound with `detour` replaced by the key
         * of the node it leads through.
         */
        val exact: Map<String, String> by lazy {
            nodes.mapNotNull { node -> exactKey(node.tag, 0)?.let { node.tag to it } }.toMap()
        }

        /** Whether both the nodes and the fetched outbounds are unchanged. */
        fun sameAs(other: Listing): Boolean = nodes == other.nodes && outbounds == other.outbounds

        /** [tag]'s key, following `detour` up to a fixed depth. */
        private fun exactKey(tag: String, depth: Int): String? {
            val node = byTag[tag] ?: return null
            val detour = node.text("detour") ?: return NodeIdentity.key(node)
            // The depth cap stops a detour cycle from recursing forever; past it the detour counts
            // as missing.
            val through = if (depth < 8) exactKey(detour, depth + 1) else null
            // A detour that cannot be resolved is marked by its tag instead.
            val role = if (through != null) "node $through" else "missing $detour"
            // Keying the detour by its target's key, not its tag, keeps the key stable when only
            // the target's tag changes.
            return NodeIdentity.key(JsonObject(node + ("detour" to JsonPrimitive(role))))
        }

        companion object {
            val NONE = Listing(emptyList(), emptyList())

            /** The listing a built config holds, or [NONE] when there is none. */
            fun of(built: KoneConfig.Built?): Listing {
                if (built == null) return NONE
                val outbounds = (built.config["outbounds"] as? JsonArray)
                    ?.mapNotNull { it as? JsonObject } ?: emptyList()
                return Listing(outbounds, built.nodes)
            }
        }
    }

    /** The names the running core's nodes are shown under; read across threads. */
    @Volatile
    var running: RunningNames = RunningNames.SAME
        private set

    private var listed = Listing.NONE

    /** What the running core was started with. */
    private var core: Listing? = null

    /** The core was started on [nodes]. */
    fun started(nodes: Listing) {
        core = nodes
        running = names(pairs(nodes, listed))
    }

    /** The core stopped; nothing is running to compare against. */
    fun stopped() {
        core = null
        running = RunningNames.SAME
    }

    /**
     * Takes the listing a fetch produced.
     *
     * @return whether it differs from the previous one.
     */
    fun listed(now: Listing): Boolean {
        val before = listed
        // An unchanged fetch leaves the running names and the core untouched.
        if (now.sameAs(before)) return false
        listed = now
        // After the first download, carry selections over to the tags their nodes now have.
        if (before.nodes.isNotEmpty()) {
            // Only paired nodes are carried, keyed by new tag.
            host.carry(pairs(before, now).mapNotNull { (from, to) -> to?.let { from to it } }.toMap())
            follow(before, now)
        }
        val held = core ?: return true
        val pairs = pairs(held, now)
        running = names(pairs)
        // Reload the core when the new listing no longer runs the same as the one it holds.
        if (!same(held, now, pairs) && now.nodes.isNotEmpty()) host.reload()
        return true
    }

    /**
     * A delay measurement bound to [tag]. The returned function gives the tag the measured
     * node has once the measurement returns, or null if it no longer has one.
     */
    fun measuring(tag: String): () -> String? {
        val before = listed
        return {
            // A tag without a key in the listing it was started under can never be paired.
            if (!before.exact.containsKey(tag)) null
            else if (listed !== before) pairs(before, listed).entries.firstOrNull { it.value == tag }?.key
            else tag
        }
    }

    /**
     * Keeps the user's selection on the same node across a renewal, or falls back when that
     * node is gone.
     */
    private fun follow(before: Listing, now: Listing) {
        val chosen = host.selected ?: return
        if (chosen == "auto") return
        // A selection absent from the previous listing is left as is.
        val previous = before.nodes.firstOrNull { it.tag == chosen } ?: return
        val moved = NodeIdentity.follow(chosen, before.members, now.members)
        if (moved == chosen) return
        // Only a tag present in the new listing may be kept.
        if (moved != null && now.nodes.any { it.tag == moved }) {
            host.keep(moved)
            return
        }
        gone(previous.name, now)
    }

    /** The node called [name] vanished: select automatic or the only node left, and say so. */
    private fun gone(name: String, now: Listing) {
        // Two or more nodes fall back to automatic, exactly one to that node, none to no change
        // and no message.
        val instead = (if (now.nodes.size >= 2) "auto" else now.nodes.firstOrNull()?.tag) ?: return
        host.keep(instead)
        // A tag other than "auto" was taken from now.nodes, so first always finds it.
        val which = if (instead == "auto") tr("Automatic") else now.nodes.first { it.tag == instead }.name
        host.tell(tr("{0} can no longer be found; using {1}", name, which))
    }

    /**
     * Whether [now] runs the same as [from]: the same number of nodes, every node paired, and
     * each node in the same country of [Host.through] as its predecessor.
     */
    private fun same(from: Listing, now: Listing, pairs: Map<String, String?>): Boolean {
        if (from.nodes.size != now.nodes.size) return false
        // An unpaired node has no predecessor to compare against.
        if (pairs.values.any { it == null }) return false
        val through = host.through
        val country = from.nodes.associate { it.tag to it.country }
        return now.nodes.all { node ->
            val exits = node.country?.takeIf { it in through }
            // Countries outside the set count as null, so a move between two such countries does
            // not count as a change.
            val oldExits = pairs[node.tag]?.let { country[it] }?.takeIf { it in through }
            exits == oldExits
        }
    }

    companion object {
        /**
         * For each of [to]'s nodes, the tag of the [from] node it matches: its own tag when that
         * node has the same key, otherwise another node with that key, otherwise null.
         */
        fun pairs(from: Listing, to: Listing): Map<String, String?> {
            val held = HashMap<String, ArrayDeque<String>>()
            for (node in from.nodes) {
                val key = from.exact[node.tag] ?: continue
                held.getOrPut(key) { ArrayDeque() }.addLast(node.tag)
            }
            val one = HashMap<String, String?>()
            for (node in to.nodes) {
                val key = to.exact[node.tag] ?: continue
                // A node whose tag and key both survive claims its own tag first, so shared-key
                // nodes are not swapped; removing it stops a later node taking it.
                if (held[key]?.remove(node.tag) == true) one[node.tag] = node.tag
            }
            // The rest take whatever node with the same key is still free.
            for (node in to.nodes) {
                if (one.containsKey(node.tag)) continue
                // Later passes take the earliest free tag with the same key; with old a, b under
                // one key and new b, c, b keeps b and c gets a.
                one[node.tag] = to.exact[node.tag]?.let { held[it]?.removeFirstOrNull() }
            }
            return to.nodes.associate { it.tag to one[it.tag] }
        }

        /** The pairs whose tags differ, or [RunningNames.SAME] when none do. */
        fun names(pairs: Map<String, String?>): RunningNames {
            // Keys are new tags and values old ones; unpaired nodes, whose value is null, are kept
            // as differing.
            val differ = pairs.filterNot { (from, to) -> to == from }
            return if (differ.isEmpty()) RunningNames.SAME else RunningNames(differ)
        }

        /** An outbound's tag, if it has a non-blank one. */
        private fun getTag(outbound: JsonObject): String? = outbound.text("tag")?.ifBlank { null }

        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }

    /** What the continuity acts on. */
    interface Host {
        /** The tag the user selected, if any. */
        val selected: String?

        /** The countries nodes are compared by when deciding whether to reload. */
        val through: Set<String>

        /** Select [tag]. */
        fun keep(tag: String)

        /** Carry selections over, keyed by new tag with the tag each had before. */
        fun carry(carry: Map<String, String>)

        /** Reload the running core. */
        fun reload()

        /** Show [message] to the user. */
        fun tell(message: String)
    }
}

// Re-keys entries from their old tags to the new ones, dropping entries with no carried value.
fun <V> carry(map: MutableMap<String, V>, carry: Map<String, String>) = map.run {
    // Keys of carry are new tags and values are old tags; unlisted entries are discarded.
    val kept = carry.mapNotNull { (now, before) ->
        if (containsKey(before)) now to getValue(before) else null
    }
    clear()
    kept.forEach { (tag, value) -> put(tag, value) }
}
