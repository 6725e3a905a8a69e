/*
 * Holds one rule as three strings and converts it to and from a flat JSON object. toJson and
 * fromJson use the same three keys, so a round trip gives back an equal Rule.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 一条规则：种类、值和动作，可与 JSON 互转。
 *
 * 从 JSON 读取时，三个字段缺一个就不成规则。
 */
data class Rule(val kind: String, val value: String, val action: String) {
            fun toJson(): JsonObject = buildJsonObject {
                put("kind", kind)
                put("value", value)
                put("action", action)
            }
            companion object {
                fun fromJson(json: JsonObject): Rule? {

                    // A key that is missing, not a primitive, or JSON null yields null. Numbers
                    // and booleans yield their text.
                    fun s(k: String) = (json[k] as? JsonPrimitive)?.contentOrNull
                    // Each return null exits fromJson at the first missing field. Empty strings
                    // are still accepted.
                    return Rule(s("kind") ?: return null, s("value") ?: return null, s("action") ?: return null)
                }
            }
}
