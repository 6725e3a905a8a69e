/*
 * Converts one domain-to-resolver pair to and from a JSON object with string fields domain and
 * server.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** A udp resolver to use for one domain. */
data class NameServer(val domain: String, val server: String) {
    fun toJson(): JsonObject = buildJsonObject {
        put("domain", domain)
        put("server", server)
    }

    companion object {
        fun fromJson(json: JsonObject): NameServer? {
            val domain = json.text("domain") ?: return null
            val server = json.text("server") ?: return null
            return NameServer(domain, server)
        }

        /**
         * Returns null for a missing key, a non-primitive value such as an object, or JSON null,
         * so fromJson rejects the entry.
         */
        private fun JsonObject.text(key: String) =
            (get(key) as? JsonPrimitive)?.contentOrNull
    }
}
