/*
 * Keeps a capped list of imported outbound JSON configs in memory and stores it as a JSON array
 * sealed by the vault. The list is read once at construction. Each change builds a new list under
 * the object lock and passes it to save, which replaces the published list and writes the file.
 * Nodes count as duplicates when their configs match once the tag is removed and keys are sorted,
 * and each stored node gets a tag made distinct by a numeric suffix.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.SharedNode
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Imported nodes, stored encrypted through the vault.
 */
class Imports(private val file: File, private val vault: Vault) {

    /**
     * Always replaced with a whole new list, never changed in place, so readers without the lock
     * see a complete snapshot.
     */
    @Volatile var all: List<JsonObject> = load()
        private set

    /** Import shared nodes. Returns how many were newly added. */
    fun add(found: List<SharedNode>): Int =
        addOutbounds(found.map { Json.parseToJsonElement(it.outbound.toString()) as JsonObject to it.name })

    @Synchronized fun addOutbounds(found: List<Pair<JsonObject, String?>>): Int {
        val kept = all.toMutableList()
        val keys = kept.map { it.key() }.toHashSet()
        val tags = kept.mapNotNull { it.tag }.toHashSet()
        var added = 0
        found.forEach { (given, name) ->
            val outbound = JsonObject(given - "tag")
            // keys.add also catches duplicates within the same batch, and once 200 nodes are kept
            // any further new configs are skipped.
            if (keys.add(outbound.key()) && kept.size < MOST) {
                // The default name counts kept nodes, so with 3 stored the next unnamed node
                // becomes "Imported 4".
                val tag = unique(name ?: tr("Imported {0}", kept.size + 1), tags).also { tags.add(it) }
                kept.add(JsonObject(outbound + ("tag" to JsonPrimitive(tag))))
                added++
            }
        }
        if (added > 0) save(kept)
        return added
    }

    /** Edit one imported node in place. Fails if another node already has the same config. */
    @Synchronized fun replace(index: Int, outbound: JsonObject, name: String): Boolean {
        if (index !in all.indices) return false
        // Leaving out the edited node lets it keep its own config and tag without clashing with
        // itself.
        val others = all.filterIndexed { i, _ -> i != index }
        val clean = JsonObject(outbound - "tag")
        if (others.any { it.key() == clean.key() }) return false
        val tag = unique(
            name.ifBlank { tr("Imported {0}", index + 1) },
            others.mapNotNull { it.tag }.toHashSet(),
        )
        val list = all.toMutableList()
        list[index] = JsonObject(clean + ("tag" to JsonPrimitive(tag)))
        save(list)
        return true
    }

    /** Delete by tag. */
    @Synchronized fun remove(tag: String): Boolean {
        // Removes every node with this tag and returns false when none match.
        val kept = all.filter { it.tag != tag }
        if (kept.size == all.size) return false
        save(kept)
        return true
    }

    private fun load(): List<JsonObject> {
        if (!file.isFile) return emptyList()
        // A file that is missing or cannot be opened or parsed loads as an empty list, and
        // non-object array entries are dropped.
        return runCatching { vault.open(file.readBytes())!!.decodeToString() }
            .mapCatching { (Json.parseToJsonElement(it) as JsonArray).mapNotNull { n -> n as? JsonObject } }
            .getOrDefault(emptyList())
    }

    private fun save(nodes: List<JsonObject>) {
        all = nodes
        runCatching {
            file.parentFile?.mkdirs()
            file.writeBytes(vault.seal(JsonArray(nodes).toString().toByteArray()))
        }
    }

    companion object {
        /** Upper limit on imported nodes. */
        private const val MOST = 200

        /**
         * With "Node" and "Node 2" taken, this returns "Node 3".
         */
        private fun unique(base: String, taken: Set<String>): String {
            if (base !in taken) return base
            var i = 2
            while ("$base $i" in taken) i++
            return "$base $i"
        }

        /** Identity of a node: its config without the tag, with keys sorted. */
        private fun JsonObject.key(): String = sorted(JsonObject(this - "tag")).toString()

        /**
         * Sorting keys at every depth makes {"b":1,"a":2} and {"a":2,"b":1} give the same key.
         */
        private fun sorted(value: JsonElement): JsonElement = when (value) {
            is JsonObject -> JsonObject(value.keys.sorted().associateWith { sorted(value.getValue(it)) })
            is JsonArray -> JsonArray(value.map(::sorted))
            else -> value
        }

        /**
         * A blank or non-string tag counts as no tag.
         */
        private val JsonObject.tag: String? get() = text("tag")?.takeIf { it.isNotBlank() }

        private fun JsonObject.text(key: String): String? =
            (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
