package cc.selnobex.kone.core

import cc.selnobex.kone.shared.Names
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/** Turns shared [Rules] into route and DNS rule JSON. */
object UserRules {
    /** [Rules.FIELDS] limited to the kinds in [Rules.WINDOWS]. */
    val FIELDS: Map<String, String> = Rules.FIELDS.filterKeys { it in Rules.WINDOWS }
    val ACTIONS = Rules.ACTIONS

    const val MOST = 256
    const val MOST_SETS = 32

    fun isSetName(name: String) = Rules.isSetName(name)

    fun clean(rules: List<Rule>) = Rules.clean(rules, Rules.WINDOWS)

    fun sets(rules: List<Rule>) = Rules.sets(rules)

    /** Normalised rule text for [kind]; null for kinds outside [Rules.WINDOWS] or text [Rules] rejects. */
    fun value(kind: String, text: String): String? = if (kind in Rules.WINDOWS) Rules.value(kind, text) else null

    internal fun network(text: String): String? = Names.network(text)

    internal fun compressed(bytes: ByteArray): String = Names.compressed(bytes)

    internal fun portNumber(text: String): Int? = Names.portNumber(text)

    fun viaTag(code: String) = "via-$code"   // outbound tag for a via group.

    /** The group code in a via tag, or null when [tag] is not one. */
    fun viaOf(tag: String) = tag.takeIf { it.matches(VIA_TAG) }?.substring(4)

    /**
     * matches() needs the whole tag, so "via-JP" yields "JP" through substring(4), while "via-jp"
     * or "via-JPN" yields null.
     */
    private val VIA_TAG = Regex("via-[A-Z]{2}")

    /**
     * Kinds other than port must be keys of [FIELDS]; getValue throws for any other kind.
     */
    private fun match(rule: Rule): Map<String, JsonElement> = when (rule.kind) {
        "port" -> {
            // "8000-9000" becomes port_range "8000:9000". Any value without exactly one dash goes
            // through toInt, which throws on non-digits.
            val ends = rule.value.split('-')
            if (ends.size == 2) mapOf("port_range" to buildJsonArray { add(JsonPrimitive("${ends[0]}:${ends[1]}")) })
            else mapOf("port" to buildJsonArray { add(JsonPrimitive(rule.value.toInt())) })
        }
        else -> mapOf(FIELDS.getValue(rule.kind) to JsonArray(listOf(JsonPrimitive(rule.value))))
    }

    /** Route rule for [rule]; proxied rules use the via outbound only when its group is in [groups]. */
    fun route(rule: Rule, groups: Set<String> = emptySet()) = JsonObject(match(rule) + when (rule.action) {
        "block" -> mapOf("action" to JsonPrimitive("reject"))
        "direct" -> mapOf("outbound" to JsonPrimitive("direct"))
        else -> {
            // With no group in the action, or a group outside [groups], the rule uses the "proxy"
            // outbound.
            val nation = Rules.via(rule.action)
            mapOf(
                "clash_mode" to JsonPrimitive("Rule"),
                "outbound" to JsonPrimitive(if (nation != null && nation in groups) viaTag(nation) else "proxy")
            )
        }
    })

    /** DNS rule for the same match and action; null for cidr, port and geoip set rules. */
    fun dns(rule: Rule, groups: Set<String> = emptySet()): JsonObject? {
        // These kinds return before match, so the [FIELDS] lookup never runs for them here.
        if (rule.kind == "cidr" || rule.kind == "port" || (rule.kind == "set" && rule.value.startsWith("geoip-"))) return null
        return JsonObject(match(rule) + when (rule.action) {
            "block" -> mapOf("action" to JsonPrimitive("reject"))
            "direct" -> mapOf("server" to JsonPrimitive("local-dns"))
            // the group's DNS server when the group is in [groups], else "proxy-dns".
            else -> {
                // Filtering by [groups] before dnsThrough means an absent group uses "proxy-dns",
                // as does a null from dnsThrough.
                val nation = Rules.via(rule.action)?.takeIf { it in groups }
                val server = nation?.let { Rules.dnsThrough(it) } ?: "proxy-dns"
                mapOf("clash_mode" to JsonPrimitive("Rule"), "server" to JsonPrimitive(server))
            }
        })
    }
}
