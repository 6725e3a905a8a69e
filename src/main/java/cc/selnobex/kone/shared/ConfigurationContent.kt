package cc.selnobex.kone.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Whether two configuration texts deserve the same tag.
 *
 * Identical texts are the same; otherwise two texts are the same when both
 * parse to the same JSON object, so re-ordered keys do not count as a change.
 *
 * Unparseable text is never "unchanged".
 */
object ConfigurationContent {
    fun same(first: String, second: String): Boolean {
        if (first == second) return true
        return runCatching {
            val a = Json.parseToJsonElement(first)
            val b = Json.parseToJsonElement(second)
            // Equal arrays or scalars still count as a change; only objects compare, and key order
            // does not matter.
            a is JsonObject && b is JsonObject && a == b
        }.getOrDefault(false)
    }
}
