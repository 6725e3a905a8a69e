/*
 * Converts a Host to and from a JSON object with string fields "name" and "address", so reading
 * back toJson output gives an equal Host.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * A host name with its address, stored as a JSON object.
 */
data class Host(val name: String, val address: String) {
    fun toJson(): JsonObject = buildJsonObject {
        put("name", name)
        put("address", address)
    }

    companion object {
        /**
         * Returns null if either field is absent, JSON null, or an object or array.
         */
        fun fromJson(json: JsonObject): Host? {
            return Host(
                name = json.textOf("name") ?: return null,
                address = json.textOf("address") ?: return null,
            )
        }

        /**
         * A non-primitive value casts to null instead of throwing.
         */
        private fun JsonObject.textOf(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
