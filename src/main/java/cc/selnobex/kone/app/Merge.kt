package cc.selnobex.kone.app

import cc.selnobex.kone.core.KoneConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Append the fetched node groups to the setup's `outbounds` without tag collisions. Tags already
 * in the file and reserved ones win; earlier groups win a name over later ones, which get
 * suffixed ("auto", "auto 2", ...).
 *
 * A node that hops to another node through `detour` refers to that node by tag, so when a target
 * in the same group is renamed the reference follows it. A detour naming anything outside the
 * group is left as written.
 */
object Merge {
    class Merged(val source: JsonObject, val groups: List<List<String>>)

    fun into(source: JsonObject, groups: List<List<JsonObject>>): Merged {
        /**
         * The source is returned unchanged, with one empty tag list per group.
         */
        if (groups.all { it.isEmpty() }) return Merged(source, groups.map { emptyList() })

        /**
         * Entries that are not objects are left out of the written array.
         */
        val own = (source["outbounds"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val taken = buildSet {
            for (outbound in own) {
                outbound.tag?.let { add(it) }
                // Existing detour targets are reserved too, so no new node can take a name an old
                // reference already points at.
                outbound.text("detour")?.let { add(it) }
            }
            addAll(KoneConfig.RESERVED)
        }.toMutableSet()
        val added = mutableListOf<JsonObject>()

        val tags = groups.map { group ->
            val renamed = mutableMapOf<String, String>()
            val retagged = group.map { outbound ->
                val wanted = outbound.tag ?: "Node"
                val tag = unique(wanted, taken)
                taken += tag
                // Untagged nodes become "Node" but can't be detour targets. With duplicate tags,
                // the first renaming wins.
                if (outbound.tag != null) renamed.putIfAbsent(wanted, tag)
                JsonObject(outbound + ("tag" to JsonPrimitive(tag)))
            }
            // Chase `detour` only after every tag in the group is settled, so order within it is free.
            val chained = retagged.map { outbound ->
                val hop = outbound.text("detour") ?: return@map outbound
                val target = renamed[hop] ?: hop
                JsonObject(outbound + ("detour" to JsonPrimitive(target)))
            }
            added += chained
            chained.map { it.tag!! }
        }

        return Merged(JsonObject(source + ("outbounds" to JsonArray(own + added))), tags)
    }

    // "auto", "auto 2", "auto 3" — never a tag that is already taken.
    private fun unique(base: String, taken: Set<String>): String {
        if (base !in taken) return base
        var n = 2
        // With "auto" and "auto 2" taken, this yields "auto 3".
        while ("$base $n" in taken) n++
        return "$base $n"
    }

    /**
     * A blank tag counts as missing.
     */
    private val JsonObject.tag get() = text("tag")?.takeIf { it.isNotBlank() }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
