package cc.selnobex.kone.shared

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The rule for "is this the same node again?". Two keys over one node:
 *
 * - [key] by its **content**, ignoring the tag: survives a rename and a reorder.
 * - [endpoint] by its **type, address, ports and credentials**: survives an edit of the
 *   node's other settings. An endpoint shared by two different nodes is not followed
 *   through by [follow].
 */
object NodeIdentity {

    /**
     * The label is hashed in front of the content, so a key and an endpoint built from the same
     * text never collide. Changing either label changes every value it produces.
     */
    private const val KEY = "kone.node.key.v1"
    private const val ENDPOINT = "kone.node.endpoint.v1"

    /** The credential fields that distinguish two nodes sharing an address. A field a node
     *  does not carry counts as empty. */
    private val CREDENTIALS =
        listOf("uuid", "username", "user", "password", "auth_str", "auth")

    /**
     * A stable identity for [outbound] that ignores its `tag`.
     *
     * Same shape and values give the same key regardless of tag, so editing only a
     * node's name or position leaves identity unchanged. Object keys are sorted
     * recursively; arrays keep their own order.
     */
    fun key(outbound: JsonObject): String = digest(KEY, sorted(JsonObject(outbound.minus("tag"))).toString())

    /**
     * A stable identity for the place a node dials, or `null` when it has no `server`.
     *
     * Built from the lowercased type, the server (trimmed, without IPv6 brackets,
     * lowercased), the port or the sorted port list, and the [CREDENTIALS] fields. Any other
     * setting can change without changing this key.
     */
    fun endpoint(outbound: JsonObject): String? {
        val server = outbound.text("server")?.trim()?.removeSurrounding("[", "]")
            ?.lowercase()?.takeIf(String::isNotEmpty) ?: return null
        // `server_port` wins over `server_ports`. A number and a string both yield their content,
        // so 443 and "443" match. The list is sorted as strings, so ["8080","443"] and
        // ["443","8080"] give the same endpoint.
        val port = (outbound["server_port"] as? JsonPrimitive)?.contentOrNull
            ?.let { listOf(it) }
            ?: (outbound["server_ports"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.sorted()
            ?: emptyList()
        // Fields are positional, and an absent credential becomes "", so a missing field and an
        // empty one give the same endpoint.
        val fields = listOf<JsonElement>(
            JsonPrimitive(outbound.text("type")?.lowercase().orEmpty()),
            JsonPrimitive(server),
            JsonArray(port.map(::JsonPrimitive)),
        ) + CREDENTIALS.map { JsonPrimitive(outbound.text(it).orEmpty()) }
        return digest(ENDPOINT, JsonArray(fields).toString())
    }

    /**
     * [nodes] reduced to one tagged node per [key], with every `detour` pointed at what
     * survived. Untagged nodes are always kept.
     *
     * Redirecting a detour can make two nodes equal that were not before, so the reduction
     * repeats until a pass drops nothing. [Distinct.twins] maps every dropped tag to the tag
     * of the node that finally replaced it.
     */
    fun distinct(nodes: List<JsonObject>): Distinct {
        var current = nodes
        val twins = LinkedHashMap<String, String>()
        while (true) {
            val survivors = HashMap<String, String>()
            val round = HashMap<String, String>()
            val kept = current.filter { node ->
                val tag = node.getTag() ?: return@filter true
                val nodeKey = key(node)
                // The first tagged node with a given key survives, so list order decides which tag
                // is kept.
                if (nodeKey !in survivors) { survivors[nodeKey] = tag; return@filter true }
                round[tag] = survivors[nodeKey]!!
                false
            }
            // Every pass that does not return drops at least one node, so the loop ends after at
            // most as many passes as there are nodes.
            if (round.isEmpty()) return Distinct(kept, twins)
            // An earlier twin whose survivor is dropped in this pass now points at that
            // survivor's own replacement.
            for (row in twins) row.setValue(round[row.value] ?: continue)
            twins.putAll(round)
            current = kept.map { node ->
                val detour = node.text("detour") ?: return@map node
                val twin = round[detour] ?: return@map node
                // Only detours that point at a tag dropped in this pass are rewritten. The new
                // content can collide with another node in the next pass.
                JsonObject(node + ("detour" to JsonPrimitive(twin)))
            }
        }
    }

    class Distinct(val nodes: List<JsonObject>, val twins: Map<String, String>)

    /** The tag the node named [tag] in [before] has in [after], or `null` when it cannot be
     *  told; [tag] itself when [before] has no node of that name. */
    fun follow(tag: String, before: List<JsonObject>, after: List<JsonObject>): String? {
        val old = before.firstOrNull { it.getTag() == tag } ?: return tag
        return Match(before, after).follow(old)
    }

    /** Every node of [before] that [after] carries under another tag, old tag to new tag. */
    fun renamed(before: List<JsonObject>, after: List<JsonObject>): Map<String, String> {
        val match = Match(before, after)
        val moves = LinkedHashMap<String, String>()
        for (node in before) {
            val tag = node.getTag() ?: continue
            val next = match.follow(node) ?: continue
            // If `before` repeats a tag, the first move found for it is kept.
            if (next != tag) moves.getOrPut(tag) { next }
        }
        return moves
    }

    /** One old set matched against one new set: an index over [before], built once and
     *  reused for every lookup against [after]. */
    private class Match(before: List<JsonObject>, private val after: List<JsonObject>) {
        private val tagsByKey = HashMap<String, MutableSet<String>>()
        private val keysByEndpoint = HashMap<String, MutableSet<String>>()
        private val tagsByEndpoint = HashMap<String, MutableSet<String>>()

        private val afterTags = after.map { it.getTag() }
        private val afterKeys = after.map { key(it) }
        private val afterEndpoints = after.map { endpoint(it) }

        init {
            for (node in before) {
                val tag = node.getTag() ?: continue
                val k = key(node)
                tagsByKey.getOrPut(k) { HashSet() }.add(tag)
                endpoint(node)?.let { e ->
                    keysByEndpoint.getOrPut(e) { HashSet() }.add(k)
                    tagsByEndpoint.getOrPut(e) { HashSet() }.add(tag)
                }
            }
        }

        fun follow(old: JsonObject): String? {
            val tag = old.getTag() ?: return null
            val oldKey = key(old)
            val matched = after.indices.filter { afterKeys[it] == oldKey }
            pick(matched, tag)?.let { return it }
            // The endpoint is only used when it named a single node in `before`.
            val endpoint = endpoint(old)
            if (telling(endpoint)) {
                val relocated = after.indices.filter { afterEndpoints[it] == endpoint }
                // Several different nodes on that endpoint now: no way to tell which one is meant.
                if (relocated.mapTo(HashSet()) { afterKeys[it] }.size > 1) return null
                pick(relocated, tag)?.let { return it }
            }
            // The old tag is kept only when the node now carrying it could not have carried
            // any other tag before.
            val named = afterTags.indexOf(tag)
            // A node with no earlier key or telling endpoint has an empty `was()`, and `all` is
            // true on an empty set. So new content under the old name keeps the tag.
            if (named >= 0 && named.was().all { it == tag }) return tag
            return null
        }

        // An endpoint identifies a node only when exactly one content key had it in `before`.
        private fun telling(endpoint: String?) = endpoint != null && keysByEndpoint[endpoint]?.size == 1

        /** Every tag a node of `after` may have carried before: its content key's, and its
         *  endpoint's when that endpoint is telling. */
        private fun Int.was(): Set<String> =
            (tagsByKey[afterKeys[this]].orEmpty()) +
                (afterEndpoints[this]?.takeIf { telling(it) }?.let(tagsByEndpoint::get).orEmpty())

        private fun pick(candidates: List<Int>, tag: String): String? {
            // Untagged nodes in `after` are never returned. A candidate with the same tag is
            // preferred over the first one.
            val headed = candidates.filterNot { afterTags[it] == null }
            val index = headed.firstOrNull { afterTags[it] == tag } ?: headed.firstOrNull()
            return index?.let(afterTags::get)
        }
    }

    private fun digest(label: String, canonical: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$label\u0000$canonical".toByteArray())
        val digits = "0123456789abcdef"
        val out = CharArray(bytes.size * 2)
        bytes.forEachIndexed { i, b ->
            val v = b.toInt() and 0xff
            out[i * 2] = digits[v ushr 4]
            out[i * 2 + 1] = digits[v and 0x0f]
        }
        return String(out)
    }

    private fun sorted(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(value.keys.sorted().associateWith { sorted(value.getValue(it)) })
        is JsonArray -> JsonArray(value.map(::sorted))
        else -> value
    }

    /** A node's tag, or `null` when it is missing or blank. */
    private fun JsonObject.getTag(): String? = text("tag")?.takeIf(String::isNotBlank)

    /**
     * Only JSON strings count. A numeric `type`, `server` or `detour` reads as absent.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
